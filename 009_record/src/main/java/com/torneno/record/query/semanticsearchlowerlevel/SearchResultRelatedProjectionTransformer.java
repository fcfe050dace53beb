package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.projection.RelatedProjection;
import com.torneno.record.query.semanticsearch.QueryFilterConversions;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites related projections at every nesting depth. Search-result filters become IN filters on
 * record ids, and search-result sorts are dropped.
 */
public class SearchResultRelatedProjectionTransformer {

  private final SearchRecordTypeFetcher recordTypeFetcher;

  public SearchResultRelatedProjectionTransformer(SearchRecordTypeFetcher recordTypeFetcher) {
    this.recordTypeFetcher = recordTypeFetcher;
  }

  public ComplexRecordProjection updateProjection(ComplexRecordProjection projection, List<RetrievalResult> semanticSearchResults) {
    // All of the below fields are copies of the previous projection object, with changes to the criteria and sorts
    if(projection instanceof RelatedProjection relatedProjection) {
      // A null criteria stays null in the rebuilt projection.
      Criteria newFilter = null;
      if (relatedProjection.getCriteria() != null) {
        newFilter = updateCriteria(relatedProjection.getCriteria(), semanticSearchResults);
      }
      // Nested projections are transformed recursively against the same retrieval results.
      List<ComplexRecordProjection> updatedProjections = relatedProjection.getNestedProjections().stream()
          .map(p -> updateProjection(p, semanticSearchResults))
          .toList();
      List<SortInfo> filteredSortInfos = new ArrayList<>();
        for (SortInfo sort : relatedProjection.getSortInfos()) {
          // Matching is by substring, so any sort field whose name contains "searchResults" is
          // removed.
          if (!sort.getField().contains("searchResults")) {
            filteredSortInfos.add(sort);
          }
        }
      return new RelatedProjection(
          relatedProjection.getSourceRecordTypeDefinition(),
          relatedProjection.getTargetRecordTypeDefinition(),
          relatedProjection.getRecordRelationship(),
          updatedProjections,
          relatedProjection.getLimit(),
          filteredSortInfos,
          newFilter,
          relatedProjection.getNestedProjectionsCount(),
          relatedProjection.getRelatedPropsToQuery(),
          relatedProjection.getRelatedPropsToQuery(),
          relatedProjection.hasNestedNToMRelationship()
      );
    } else {
      // Only RelatedProjection objects are transformed; all other projections are returned as-is.
      return projection;
    }
  }

  private Criteria updateCriteria(Criteria criteria, List<RetrievalResult> retrievalResults) {
    if(criteria instanceof TypedValueFilter filter) {
      // Only make a change to the criteria if the field filter is on the search reference
      if(!filter.getField().contains("searchResults")) {
        return criteria;
      }
      return handleSearchResultCriteria(filter, retrievalResults);
    } else if (criteria instanceof TypedValueLogicalExpression logicalExpression) {
      // Rebuild the logical expression with the same operator and each condition updated
      List<Criteria> updatedConditions = new ArrayList<>();
      for(Criteria c : logicalExpression.getConditions()) {
        updatedConditions.add(updateCriteria(c, retrievalResults));
      }
      return new TypedValueLogicalExpression(logicalExpression.getOperator(), updatedConditions);
    } else {
      // Any other criteria is returned unchanged
      return criteria;
    }
  }

  private Criteria handleSearchResultCriteria(TypedValueFilter filter, List<RetrievalResult> retrievalResults) {
    // We want to end up with a new criteria that is structured like this:
    //    filter(
    //      field: <idSourceField of the record type>,
    //      operator: IN,
    //      value: <list of the record ids of the matching search results>
    //    )
    RecordSearchResultReference searchResultReference = new RecordSearchResultReference(filter.getField());

    // Every retrieval result must have a String recordTypeUuid in its metadata. If it is missing,
    // the equals call throws a NullPointerException.
    List<RetrievalResult> filteredResults;
    if (searchResultReference.isAllSearchFieldsReference()) {
      //In this case, we just need to make sure the recordTypeUuid matches
      filteredResults = retrievalResults.stream()
          .filter(rr -> ((String) rr.getMetadata()
              .get("recordTypeUuid"))
              .equals(searchResultReference.getRecordTypeUuid()))
          .toList();

    } else {
      // Both the record type and the search field of the reference have to match
      filteredResults = retrievalResults.stream()
          .filter(rr -> ((String) rr.getMetadata()
              .get("recordTypeUuid"))
              .equals(searchResultReference.getRecordTypeUuid())
          )
          .filter(rr -> ((String) rr.getMetadata()
              .get("recordFieldUuid"))
              .equals(searchResultReference.getFieldUuid()))
          .toList();
    }

    List<Long> filteredIds = new ArrayList<>();
    // Ids are collected only for the similarity score option; for every other option the list
    // stays empty.
    if (searchResultReference.getSearchResultOption() == RecordSearchResultOption.SIMILARITY_SCORE) {
      filteredIds = filterIdsForSimilarityScore(filter, filteredResults);
    }

    // Now that we have the ids, we can make a new criteria with the ids as values for the idSourceFieldUuid of the given record type
    String idSourceFieldUuid =
        recordTypeFetcher.getRecordType(searchResultReference.getRecordTypeUuid()).getRecordIdSourceField().getUuid();
    // If no results match, the filter is IN over an empty list.
    return new TypedValueFilter(
        idSourceFieldUuid,
        FilterOperator.IN,
        new TypedValue(AppianTypeLong.LIST_OF_INTEGER, filteredIds.toArray(Long[]::new))
    );
  }

  /**
   * The recordIdentifier metadata must be a numeric string. For example, "42" becomes 42L, and a
   * non-numeric value throws NumberFormatException.
   */
  private List<Long> filterIdsForSimilarityScore(TypedValueFilter filter, List<RetrievalResult> retrievalResults) {
    // Apply the filter to the retrieval results and collect the matching record ids
    return retrievalResults.stream()
        .filter(QueryFilterConversions.convertQueryFilterToPredicate(filter))
        .map(rr -> (String) rr.getMetadata().get("recordIdentifier"))
        .map(Long::valueOf)
        .toList();
  }
}
