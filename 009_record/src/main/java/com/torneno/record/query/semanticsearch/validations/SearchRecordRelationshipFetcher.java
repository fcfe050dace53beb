/*
 * Resolves a path of relationship names, starting at a base record type, into the chain of
 * relationships it follows. It loads the base type by id, gets a relationship service from the
 * factory, and asks that service for the info of each step along the path. It returns only the
 * relationship from each step, in the order the service returns them. Invalid target types or
 * relationships surface as an unchecked semantic search exception.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchRuntimeException;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;

import java.util.List;

public class SearchRecordRelationshipFetcher {
    private final RelationshipServiceFactory relationshipServiceFactory;
    private final SearchRecordTypeFetcher searchRecordTypeFetcher;

    public SearchRecordRelationshipFetcher(RelationshipServiceFactory relationshipServiceFactory, SearchRecordTypeFetcher searchRecordTypeFetcher) {
        this.relationshipServiceFactory = relationshipServiceFactory;
        this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    }

    public List<ReadOnlyRecordRelationship> getRelationshipsToSearchRecordType(String baseRecordTypeUuid, List<String> relationshipPath) {
        SupportsReadOnlyReplicatedRecordType baseRecordType = searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid);
        // A service is fetched from the factory on every call rather than held in a field.
        RecordRelationshipService recordRelationshipService = relationshipServiceFactory.get();
        List<RecordRelationshipInfo> relationshipInfoPath = queryRelationshipService(
                baseRecordType,
                relationshipPath,
                recordRelationshipService);
        return relationshipInfoPath.stream().map(RecordRelationshipInfo::getRecordRelationship).toList();
    }

    private List<RecordRelationshipInfo> queryRelationshipService(
            SupportsReadOnlyReplicatedRecordType baseRecordType,
            List<String> relationshipPath, RecordRelationshipService recordRelationshipService) {
        try {
            return recordRelationshipService.getRelationshipInfoPath(relationshipPath, baseRecordType);
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
            // The checked exception is wrapped with the original kept as cause, so callers need
            // not declare it.
            throw new SemanticSearchRuntimeException(e);
        }
    }
}
