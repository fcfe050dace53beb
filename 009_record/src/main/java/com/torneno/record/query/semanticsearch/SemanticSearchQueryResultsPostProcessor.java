/*
 * Finishes a query whose filtering has already run: when search-result fields are selected, it
 * adds search-result values to each returned row. When sorts on search results exist, it hands the
 * rows to the sorter, which builds the final record. Otherwise it only replaces the data of the
 * incoming record.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.queryresulthydration.SearchQueryResultsAugmenter;
import com.torneno.record.query.semanticsearch.sort.SearchQueryResultSorter;
import com.torneno.type.cdt.value.RecordQuery;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Applies search result selections and search result sorts to the results of a record query.
 */
public class SemanticSearchQueryResultsPostProcessor {

    private final SearchQueryResultsAugmenter searchQueryResultsAugmenter;
    private final SearchQueryResultSorter searchQueryResultSorter;

    public SemanticSearchQueryResultsPostProcessor(
            SearchQueryResultsAugmenter searchQueryResultsAugmenter,
            SearchQueryResultSorter searchQueryResultSorter) {
        this.searchQueryResultsAugmenter = searchQueryResultsAugmenter;
        this.searchQueryResultSorter = searchQueryResultSorter;
    }

    /**
     * Generate the final record result for a query for a record type backed by the semantic search service.
     */
    public Record getQueryResultIncludingSearchResults(
            Record intermediateResultsRecord,
            SemanticSearchQueryParams semanticSearchQueryParams,
            List<RetrievalResult> semanticSearchResults,
            BiFunction<RecordQuery, SupportsReadOnlyReplicatedRecordType, Boolean> shouldAddPrimaryKeySortFcn,
            String baseRecordTypeUuid,
            AppianScriptContext context
    ) {
        // The "data" field must hold a Variant array, or this cast fails.
        Variant[] intermediateQueryResultsData = (Variant[]) intermediateResultsRecord.getValue("data").getValue();
        Variant[] augmentedData = intermediateQueryResultsData;
        List<RecordSearchResultReference> searchResultSelections = semanticSearchQueryParams.getQueryFieldSelections()
                .getSearchResultSelections();

        // With no search-result selections, augmentation is skipped and augmentedData stays the
        // same array as the intermediate data.
        if (!searchResultSelections.isEmpty()) {
            augmentedData = searchQueryResultsAugmenter.execute(
                    intermediateQueryResultsData,
                    searchResultSelections,
                    semanticSearchResults,
                    context
            );
        }

        // Without search-result sorts, the intermediate record is kept and only its data is
        // replaced, so fields such as totalCount remain as the delegate returned them.
        if (semanticSearchQueryParams.getProcessedQuerySorts().getSearchResultSorts().isEmpty()) {
            return intermediateResultsRecord.set(
                    "data",
                    Type.LIST_OF_VARIANT.valueOf(augmentedData)
            );
        }

        // The sorter builds the whole result record and is given the delegate's totalCount, which
        // is read as an Integer.
        return searchQueryResultSorter.execute(
                semanticSearchQueryParams,
                semanticSearchResults,
                augmentedData,
                shouldAddPrimaryKeySortFcn,
                baseRecordTypeUuid,
                (Integer) intermediateResultsRecord.get("totalCount"),
                context
        );
    }
}
