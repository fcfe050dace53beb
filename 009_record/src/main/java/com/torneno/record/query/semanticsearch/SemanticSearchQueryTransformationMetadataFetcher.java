package com.torneno.record.query.semanticsearch;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;

/**
 * Convenience generator class to fetch all metadata necessary for processing a semantic
 * search query
 */
public class SemanticSearchQueryTransformationMetadataFetcher {

    private final SearchRecordTypeFetcher searchRecordTypeFetcher;

    public SemanticSearchQueryTransformationMetadataFetcher(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    }

    /**
     * @param baseRecordTypeUuid Record type specified by the data fabric query
     * @param queryFilterField uuid (or multiple uuids) for a field on a searched record type.
     *                         If it is multiple uuids, the combined series of uuids represents a relationship path that
     *                         identifies the record type to search (where record "a" contains the target field, "a" may
     *                         be related to the "base" record type)
     * @param searchTerm The string to pass to the semantic search service
     */
    public SemanticSearchQueryTransformationMetadata get(String baseRecordTypeUuid, String queryFilterField, String searchTerm) {
        // queryFilterField is either a single field uuid or a relationship path whose last element
        // is the searched field.
        RecordPropertyQueryInfo recordPropertyQueryInfo = new RecordPropertyQueryInfo(queryFilterField);
        List<String> queryInfoAsList = recordPropertyQueryInfo.getQueryInfoAsList();
        String searchFieldUuid = recordPropertyQueryInfo.getRecordPropertyUuid();
        List<String> relationshipPath = recordPropertyQueryInfo.getRelationshipPathToProperty();
        SupportsReadOnlyReplicatedRecordType searchRecordType = searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid, relationshipPath);

        String searchRecordTypeIdSourceFieldUuid;
        // For a related field, the last path element is replaced by the searched type's id field
        // uuid. This keeps the same relationship path from the base type. For example, [rel,
        // searchField] becomes [rel, idField].
        if (recordPropertyQueryInfo.isRelatedProperty()) {
            String idSourceFieldUuid = searchRecordType.getRecordIdSourceField().getUuid();
            // Relies on getQueryInfoAsList returning a modifiable list, since set would otherwise
            // throw.
            queryInfoAsList.set(queryInfoAsList.size() - 1, idSourceFieldUuid);
            searchRecordTypeIdSourceFieldUuid = new RecordPropertyQueryInfo(queryInfoAsList).getQueryInfo();
        } else {
            // A field that is not related uses the bare id field uuid.
            searchRecordTypeIdSourceFieldUuid = searchRecordType.getRecordIdSourceField().getUuid();
        }

        return new SemanticSearchQueryTransformationMetadata(
                searchRecordType,
                searchFieldUuid,
                searchRecordTypeIdSourceFieldUuid,
                searchTerm,
                relationshipPath
        );
    }

    /**
     * @param searchResultReference The record search result reference which contains the base record type and
     *                              the field/relationship that the search reference is drawn from.
     */
    public SemanticSearchQueryTransformationMetadata get(RecordSearchResultReference searchResultReference) {
        // This overload describes an existing search result reference rather than running a
        // search. The search term is therefore null, and idSourceFieldUuid is the bare uuid, never
        // a relationship path.
        String baseRecordTypeUuid = searchResultReference.getRecordTypeUuid();
        List<String> relationshipPath = searchResultReference.getRelationshipPath();
        SupportsReadOnlyReplicatedRecordType searchRecordType = searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid, relationshipPath);
        return new SemanticSearchQueryTransformationMetadata(
                searchRecordType,
                searchResultReference.getFieldUuid(),
                searchRecordType.getRecordIdSourceField().getUuid(),
                null,
                relationshipPath
        );
    }
}
