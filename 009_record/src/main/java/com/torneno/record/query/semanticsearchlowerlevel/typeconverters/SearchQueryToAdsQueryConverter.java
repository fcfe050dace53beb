/*
 * Builds the query handed to a delegate by merging the original related-record query with the
 * contents of a SearchQuery. Execution settings are copied straight from the original query.
 * Projections, criteria and sorts come from the SearchQuery. Only non-search-result projections
 * are kept, and the criteria tree is rebuilt recursively as the reverse of
 * AdsQueryToSearchQueryConverter's criteria mapping. Paging depends on the sorts: when any
 * search-result sort is present, the delegate is asked for all rows.
 */
package com.torneno.record.query.semanticsearchlowerlevel.typeconverters;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.API;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.ComplexSyncedRecordQuery;
import com.torneno.record.query.SupportsRelatedRecordQuery;
import com.torneno.record.query.builders.ComplexRecordQueryBuilder;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchProjections;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchSorts;
import com.torneno.record.query.service.RecordQueryValidationService;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class SearchQueryToAdsQueryConverter {
    public SearchQueryToAdsQueryConverter() {
    }

    public SupportsRelatedRecordQuery getQueryForDelegate(SupportsRelatedRecordQuery originalQuery, SearchQuery searchQuery, RecordQueryValidationService validationService) {
        // The builder reuses the original query's record type resolver and synced record service,
        // so the delegate resolves types against the same sources.
        ComplexRecordQueryBuilder builder = ComplexSyncedRecordQuery.builder(validationService, originalQuery.getRecordTypeResolver(), originalQuery.getSyncedRecordService());
        builder.setRecordTypeDefinition(originalQuery.getRecordTypeDefinition());
        builder.setUseUnpersistedRls(originalQuery.useUnpersistedRls());
        builder.setRecordQuerySource(originalQuery.getRecordQuerySource());
        builder.setQueryUuid(originalQuery.getQueryUuid());
        builder.setRecordInstanceConsumer(originalQuery.getRecordInstanceConsumer());
        builder.setTopLevelOptions(originalQuery.getTopLevelOptions());
        builder.setFetchTotalCount(originalQuery.fetchTotalCount());
        // Search-result projections are dropped here, so the delegate never sees them.
        List<ComplexRecordProjection> projections = getProjectionsForDelegate(searchQuery.searchProjections());
        builder.setProjections(projections);
        // The count is taken from the same filtered list, so it always matches the projections set
        // just above.
        builder.setProjectionsCount(projections.size());
        builder.setCriteria(getCriteriaForDelegate(searchQuery.criteria()));
        // Start index and batch size come from the original paging info, not from the SearchQuery,
        // which avoids the index shifted up by one during the forward conversion; only the sorts
        // are taken from the SearchQuery.
        builder.setPagingInfo(getPagingInfoForDelegate(originalQuery.getPagingInfo(), searchQuery.searchPagingInfo().sorts()));
        return builder.build();
    }

    private static List<ComplexRecordProjection> getProjectionsForDelegate(SearchProjections searchProjections) {
        return searchProjections.getNonSearchResultProjections();
    }

    /**
     * An empty SearchLogicalExpression, such as the empty AND produced for unrecognised criteria,
     * becomes a logical operation with no operands.
     */
    private Criteria getCriteriaForDelegate(SearchCriteria searchCriteria) {
        if (searchCriteria instanceof SearchLogicalExpression) {
            SearchLogicalExpression searchLogicalExpression = (SearchLogicalExpression) searchCriteria;
            LogicalOperator operator = searchLogicalExpression.operator();
            List<SearchCriteria> conditions = searchLogicalExpression.conditions();
            List<Criteria> criteria = conditions.stream()
                    .map(this::getCriteriaForDelegate)
                    .toList();
            return TypedValueQuery.TypedValueBuilder.LogicalOp.operation(operator, criteria);
        } else if (searchCriteria instanceof SearchFilter) {
            SearchFilter searchFilter = (SearchFilter) searchCriteria;
            // The converted value must be a TypedValue, or this cast throws ClassCastException.
            TypedValue typedValue = (TypedValue) API.valueToTypedValue(searchFilter.value());
            return createUpdatedQueryFilter(searchFilter.field(), searchFilter.operator(), typedValue);
        } else {
            // Any other SearchCriteria type, including null, ends the conversion with this
            // exception.
            throw new UnsupportedOperationException("Semantic search is not supported with this type of query");
        }
    }

    private static Filter<?> createUpdatedQueryFilter(String fieldUuid, FilterOperator operator, TypedValue value) {
        return TypedValueQuery.TypedValueBuilder.FilterOpExpr.newFilter(fieldUuid, operator, null, value);
    }

    private static PagingInfo getPagingInfoForDelegate(PagingInfo originalPagingInfo, SearchSorts searchSorts) {
        // Only preliminary sorts reach the delegate in both branches; search-result sorts decide
        // the paging but are never passed on.
        List<SortInfo> sortInfoList = searchSorts.getPreliminarySortInfos();
        // With search result sorts, fetch all rows without paging.
        if (!searchSorts.getSearchResultSorts().isEmpty()) {
            // For example, an original start of 20 with batch size 10 becomes start 0 and batch
            // size -1 here.
            return new PagingInfo(0, -1, sortInfoList);
        } else {
            // Without search-result sorts, the original window is kept exactly, e.g. start 20 with
            // batch size 10.
            return new PagingInfo(originalPagingInfo.getStartIndex(), originalPagingInfo.getBatchSize(), sortInfoList);
        }
    }

}
