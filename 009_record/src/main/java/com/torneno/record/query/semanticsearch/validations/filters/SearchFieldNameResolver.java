package com.torneno.record.query.semanticsearch.validations.filters;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchQueryValidationException;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

/**
 * Returns a searchable field name for a record search result reference, used to populate error messages.
 */
public class SearchFieldNameResolver {
    private final SearchRecordTypeFetcher searchRecordTypeFetcher;

    public SearchFieldNameResolver(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    }

    /**
     * @param searchResultReference a reference to a searchable field in a query. It can be for the search score.
     * @return the name of the searchable field.
     */
    public String getSearchFieldName(RecordSearchResultReference searchResultReference) {
        if (searchResultReference.isAllSearchFieldsReference()) {
            // in this case the fieldUuid is actually the field name being searched.
            return searchResultReference.getFieldUuid();
        }

        // The record type is resolved from the base type UUID and the relationship path, so the
        // field is looked up on the related record type where the search actually happens.
        SupportsReadOnlyReplicatedRecordType searchRecordType = searchRecordTypeFetcher.getRecordType(
                searchResultReference.getRecordTypeUuid(),
                searchResultReference.getRelationshipPath());

        Optional<ReadOnlyRecordSourceField> searchField = searchRecordType.getReadOnlyRecordFieldByUuid(searchResultReference.getFieldUuid());
        // There is no fallback name. A missing field throws, so building an error message for
        // another validator can itself fail with this error.
        if (searchField.isEmpty()) {
            throw new SemanticSearchQueryValidationException(
                    ErrorCode.FAILED_RECORD_FIELD_RETRIEVAL_FOR_NAME_RESOLVER,
                    searchResultReference.getFieldUuid(),
                    searchRecordType.getName());
        }

        return searchField.get().getFieldName();
    }
}
