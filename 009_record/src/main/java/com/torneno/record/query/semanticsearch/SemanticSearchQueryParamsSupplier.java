package com.torneno.record.query.semanticsearch;

import com.torneno.type.cdt.value.RecordQuery;

/**
 * Looks up the identifier field of the base record type and bundles it with the
 * query into a SemanticSearchQueryParams object.
 */
public class SemanticSearchQueryParamsSupplier {

    private final SearchRecordTypeFetcher searchRecordTypeFetcher;

    public SemanticSearchQueryParamsSupplier(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    }

    public SemanticSearchQueryParams get(String[] selection,
                                         RecordQuery query,
                                         String baseRecordTypeUuid) {
        // Without a base record type uuid, no record type is looked up and the id field uuid
        // passed on is null.
        String baseRecordTypeIdFieldUuid = baseRecordTypeUuid != null
                ? searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid).getRecordIdSourceField().getUuid()
                : null;
        return new SemanticSearchQueryParams(selection, query, baseRecordTypeIdFieldUuid);
    }
}
