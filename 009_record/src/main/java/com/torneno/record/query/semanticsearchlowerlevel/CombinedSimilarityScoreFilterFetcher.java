/*
 * Searches a search criteria tree for a filter on the similarity score of the search result
 * reference that spans all search fields, and returns that filter if one is found. Logical
 * expressions are walked recursively through their conditions, and single filters are tested by
 * usesCombinedSimilarityScore.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

/**
 * Fetches the combined similarity score filter from the search criteria
 */
public final class CombinedSimilarityScoreFilterFetcher
{
   private CombinedSimilarityScoreFilterFetcher() {}

   public static Optional<SearchFilter> getCombinedSimilarityScoreFilter(SearchCriteria criteria) {
      if (criteria == null) {
         return Optional.empty();
      }

      Optional<SearchFilter> combinedSimilarityScoreFilter = Optional.empty();

      // Every condition is visited, so when several filters match, the last one in condition order
      // is returned; nested expressions are searched the same way.
      if (criteria instanceof SearchLogicalExpression logicalExpression) {
         for (SearchCriteria condition : logicalExpression.conditions()) {
            Optional<SearchFilter> foundSimilarityScoreFilter = getCombinedSimilarityScoreFilter(condition);
            if (foundSimilarityScoreFilter.isPresent()) {
               combinedSimilarityScoreFilter = foundSimilarityScoreFilter;
            }
         }
      } else if (criteria instanceof SearchFilter filter && usesCombinedSimilarityScore(filter)) {
         combinedSimilarityScoreFilter = Optional.of(filter);
      }
      return combinedSimilarityScoreFilter;
   }

   private static boolean usesCombinedSimilarityScore(SearchFilter filter) {
      // Only a search result reference to all search fields counts here; filters on any other
      // field fall through and return false below.
      if (RecordSearchResultReference.isSearchResult(filter.field()) && new RecordSearchResultReference(filter.field()).isAllSearchFieldsReference()) {
         if(RecordSearchResultOption.getOption(filter.field()).equals(RecordSearchResultOption.SIMILARITY_SCORE)) {
            return true;
         }
         else {
            // Any option other than similarity score on the all-fields reference is rejected, and
            // the exception aborts the whole walk even if a matching filter was already found.
            throw new AppianRuntimeException(ErrorCode.INVALID_SEARCH_RESULT_FIELD_FOR_FILTER, new Object[]{RecordSearchResultOption.getOption(filter.field()).getName()});
         }
      }
      return false;
   }
}
