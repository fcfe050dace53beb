package com.torneno.record.query.semanticsearch;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.AbstractQueryParameters;
import com.torneno.record.query.semanticsearch.queryresulthydration.QueryFieldSelections;
import com.torneno.record.query.semanticsearch.sort.ProcessedQuerySorts;
import com.torneno.type.cdt.value.PagingInfo;
import com.torneno.type.cdt.value.RecordQuery;

/**
 * A simple capsule class to hold processed query params to pass around when dealing with semantic search queries
 */
public class SemanticSearchQueryParams extends AbstractQueryParameters {

    private final QueryFieldSelections queryFieldSelections;
    private final ProcessedQuerySorts processedQuerySorts;
    private final Value<Record> cleanedQueryForDelegate;

    /**
     * Constructor to expose the valuable classes in the params as a "capsule" for convenience
     */
    public SemanticSearchQueryParams(String[] selection, RecordQuery query, String baseRecordTypeIdFieldUuid) {
        // baseRecordTypeIdFieldUuid is null when the supplier was given no base record type uuid.
        this.queryFieldSelections = new QueryFieldSelections(selection, baseRecordTypeIdFieldUuid);
        // Sorts are split before cleaning, because the cleaned query uses the preliminary sorts.
        processedQuerySorts = new ProcessedQuerySorts(query.getPagingInfo().getSort());
        // Keeps the original query with its own paging. Only cleanedQueryForDelegate gets the
        // adjusted paging.
        this.query = query.toValue();
        this.cleanedQueryForDelegate = cleanQueryPagingInfoForDelegate(query, processedQuerySorts);
    }

    public QueryFieldSelections getQueryFieldSelections() {
        return queryFieldSelections;
    }

    public ProcessedQuerySorts getProcessedQuerySorts() {
        return processedQuerySorts;
    }

    /**
     * The original query provided by the user, adjusted in accordance with the ProcessedQuerySorts
     * This should be used for querying delegate methods
     */
    public Value<Record> getCleanedQueryForDelegate() {
        return cleanedQueryForDelegate;
    }

    /**
     * If any sorts are on search results, replace the pagingInfo so that the delegate queries the entire set
     * without pagination, using only the preliminary sorts.
     */
    private Value<Record> cleanQueryPagingInfoForDelegate(
            RecordQuery query,
            ProcessedQuerySorts processedQuerySorts
    ) {
        RecordQuery cleanedQuery = new RecordQuery(query);
        // Without search-result sorts, the original pagingInfo is kept.
        if (!processedQuerySorts.getSearchResultSorts().isEmpty()) {
            PagingInfo pagingInfoForDelegate = new PagingInfo();
            // Start index 1 with batch size -1 fetches the whole set. Search-result sorts can only
            // be applied after all rows are available, so paging the delegate first would sort
            // just one page.
            pagingInfoForDelegate.setStartIndex(1);
            pagingInfoForDelegate.setBatchSize(-1);
            pagingInfoForDelegate.setSort(processedQuerySorts.getPreliminarySortInfos());
            cleanedQuery.setPagingInfo(pagingInfoForDelegate);
        }
        return cleanedQuery.toValue();
    }
}
