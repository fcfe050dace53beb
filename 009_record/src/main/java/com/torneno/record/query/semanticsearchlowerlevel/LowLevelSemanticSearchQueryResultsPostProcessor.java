/*
 * Turns an intermediate query result into the final search data subset. The rows are first
 * augmented with any requested search result projections. If the query sorts on search results,
 * either at the top level or in a related projection at any depth, the sorter reorders the rows
 * and derives their identifiers again. Otherwise the intermediate identifiers and the query's
 * paging info are passed through unchanged.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.projection.RelatedProjection;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class LowLevelSemanticSearchQueryResultsPostProcessor {
  private final LowLevelSearchQueryResultsAugmenter searchResultsAugmenter;
  private final LowLevelSearchResultsSorter searchResultsSorter;

  public LowLevelSemanticSearchQueryResultsPostProcessor(
      LowLevelSearchQueryResultsAugmenter searchResultsAugmenter,
      LowLevelSearchResultsSorter searchResultsSorter) {
    this.searchResultsAugmenter = searchResultsAugmenter;
    this.searchResultsSorter = searchResultsSorter;
  }

  public SearchDataSubset getProcessedQueryResult(DataSubset<TypedValue, TypedValue> intermediateQueryResults,
      SearchQuery searchQuery,
      List<RetrievalResult> semanticSearchResults) {
    List<TypedValue> processedData = intermediateQueryResults.getData();
    List<RecordSearchResultReference> searchResultProjections =
        searchQuery.searchProjections().getSearchResultProjections();
    // With no search result projections, the intermediate rows are used as they are.
    if (!searchResultProjections.isEmpty()) {
      processedData =
          searchResultsAugmenter.execute(processedData, searchResultProjections,
              semanticSearchResults,
              ContainsSearchOperatorChecker.containsSemanticSearchOperator(searchQuery.criteria()));
    }

    // The sorter adds the sort fields to its own copy of the rows, so projection values and sort
    // fields are added in two separate passes.
    if (!containsSearchResultSorts(searchQuery)) {
      // Without search result sorts, the augmented data keeps its original order, identifiers and paging info.
      return new SearchDataSubset(processedData, intermediateQueryResults.getIdentifiers(),
          searchQuery.searchPagingInfo());
    } else {
      // With search result sorts, the augmented data has to be sorted here.
      return searchResultsSorter.execute(searchQuery, semanticSearchResults, processedData);
    }
  }

  /**
   * True when a top-level sort is on a search result, or when any related projection, at any
   * depth, sorts on one.
   */
  private boolean containsSearchResultSorts(SearchQuery searchQuery) {
    if (!searchQuery.searchPagingInfo().sorts().getSearchResultSorts().isEmpty()) {
      return true;
    }
    return containsSearchResultSortsInRelatedRecordData(searchQuery.searchProjections().getNonSearchResultProjections());
  }

  /**
   * Projections that are not RelatedProjection instances are skipped, along with anything nested
   * under them.
   */
  private boolean containsSearchResultSortsInRelatedRecordData(List<ComplexRecordProjection> complexRecordProjections) {
    return complexRecordProjections.stream()
        .filter(RelatedProjection.class::isInstance)
        .map(RelatedProjection.class::cast)
        .anyMatch(this::containsSearchResultSortsInRelatedRecordData);
  }

  /**
   * Checks this projection's own sorts first and only then recurses into its nested projections,
   * so it stops at the first search result sort it finds.
   */
  private boolean containsSearchResultSortsInRelatedRecordData(RelatedProjection relatedProjection) {
    boolean currentProjectionContainsSearchSort = relatedProjection.getSortInfos().stream()
        .anyMatch(sortInfo -> RecordSearchResultReference.isSearchResult(sortInfo.getField()));
    if (currentProjectionContainsSearchSort) {
      return true;
    }
    return containsSearchResultSortsInRelatedRecordData(relatedProjection.getNestedProjections());
  }
}
