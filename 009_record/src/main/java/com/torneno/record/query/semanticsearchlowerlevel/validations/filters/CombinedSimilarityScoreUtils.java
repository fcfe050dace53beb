/*
 * Helpers shared by the combined similarity score validators to spot a filter on the
 * all-search-fields search result and to name it in error messages.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;

final class CombinedSimilarityScoreUtils
{
    private CombinedSimilarityScoreUtils()
    {
    }

    static boolean isCombinedSimilarityScoreFilter(SearchCriteria searchCriteria)
    {
        if (searchCriteria instanceof SearchFilter searchFilter)
        {
            // The isSearchResult check short-circuits, so a reference is only built for search
            // result fields; logical expressions and other criteria give false.
            return RecordSearchResultReference.isSearchResult(searchFilter.field()) && new RecordSearchResultReference(searchFilter.field())
                .isAllSearchFieldsReference();
        }
        return false;
    }

    static String getCombinedReferenceDisplayName(SearchCriteria searchCriteria)
    {
        // Casts without checking, so callers pass only criteria that
        // isCombinedSimilarityScoreFilter accepted.
        String resultOptionName = new RecordSearchResultReference(((SearchFilter) searchCriteria).field()).getSearchResultOption().getName();
        return "allSearchFields." + resultOptionName;
    }
}
