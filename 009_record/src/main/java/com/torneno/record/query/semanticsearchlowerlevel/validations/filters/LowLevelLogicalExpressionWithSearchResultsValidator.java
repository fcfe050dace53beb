package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearch.validations.filters.SearchFieldNameResolver;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

public class LowLevelLogicalExpressionWithSearchResultsValidator implements LowLevelSemanticSearchValidator
{

    private final SearchFieldNameResolver searchFieldNameResolver;

    public LowLevelLogicalExpressionWithSearchResultsValidator(SearchFieldNameResolver searchFieldNameResolver)
    {
        this.searchFieldNameResolver = searchFieldNameResolver;
    }

    @Override
    public ValidationResult validate(SearchQuery searchQuery)
    {
        // The root criteria is wrapped in an AND so that a root-level filter still has a parent to
        // check. A lone search result filter on a specific field then fails the sibling check, and
        // no root filter counts as inside an OR.
        return validateSearchResultFilterUsage(new SearchLogicalExpression(LogicalOperator.AND, List.of(searchQuery.criteria())));
    }

    /**
     * Validates that search result filters aren't used in OR logical expressions, and that in other expressions a search result filter
     * on a specific search field has a sibling search operator filter on that field within the parent logical expression.
     */
    private ValidationResult validateSearchResultFilterUsage(SearchLogicalExpression logicalExpression)
    {
        for (SearchCriteria searchCriteria : logicalExpression.conditions())
        {
            // Conditions are checked in order, depth first, and the first error is returned.
            ValidationResult result = validateSubExpression(logicalExpression, searchCriteria);
            if (result.hasError())
            {
                return result;
            }
        }
        return new ValidationResult();
    }

    private ValidationResult validateSubExpression(SearchLogicalExpression parent, SearchCriteria subExpression)
    {
        // Nested logical expressions are validated recursively
        if (subExpression instanceof SearchLogicalExpression logicalExpression)
        {
            // The nested expression becomes the parent of its own conditions, so only the direct
            // parent's operator matters. A search result filter in an AND inside an OR passes the
            // OR check.
            return validateSearchResultFilterUsage(logicalExpression);
        }

        // Validate that search result filters aren't used with a search operator
        if (subExpression instanceof SearchFilter searchFilter && FilterOperator.SEARCH.equals(searchFilter.operator()))
        {
            return validateFilterWithSearchOperator(searchFilter);
        }

        // Validate the usage of a search result filter with a non-search operator
        if (subExpression instanceof SearchFilter searchFilter && RecordSearchResultReference.isSearchResult(searchFilter.field()))
        {
            return validateSearchResultFilterWithNonSearchOperator(parent, searchFilter);
        }

        return new ValidationResult();
    }

    /**
     * This validates that a "search" filter operator isn't applied to search result filters.
     */
    private ValidationResult validateFilterWithSearchOperator(SearchFilter searchFilter)
    {
        if (RecordSearchResultReference.isSearchResult(searchFilter.field()))
        {
            return new ValidationResult(ErrorCode.SEARCH_FILTER_ON_SEARCH_RESULT, RecordSearchResultOption.getOptionName(searchFilter.field()));
        }
        return new ValidationResult();
    }

    private ValidationResult validateSearchResultFilterWithNonSearchOperator(SearchLogicalExpression logicalExpression, SearchFilter searchFilter)
    {
        // Search filter results are not supported in OR expressions
        if (logicalExpression.operator() == LogicalOperator.OR)
        {
            String searchFieldName = searchFieldNameResolver.getSearchFieldName(new RecordSearchResultReference(searchFilter.field()));
            return new ValidationResult(
                ErrorCode.SEARCH_RESULT_FILTER_IN_OR_LOGICAL_EXPRESSION, RecordSearchResultOption.getOptionName(searchFilter.field()), searchFieldName);
        }

        // Filtering on the combined search results needs no sibling search filter
        if (new RecordSearchResultReference(searchFilter.field()).isAllSearchFieldsReference())
        {
            return new ValidationResult();
        }

        // Filtering a specific search result reference requires a sibling search operator filter
        return validateSearchResultFilterHasSiblingSearchFilter(searchFilter, logicalExpression);
    }

    /**
     * Only direct conditions of the same parent count as siblings. A search filter inside a nested
     * sub-expression does not satisfy this check.
     */
    private ValidationResult validateSearchResultFilterHasSiblingSearchFilter(SearchFilter filter, SearchLogicalExpression logicalExpression)
    {
        RecordSearchResultReference searchResultReference = new RecordSearchResultReference(filter.field());
        // A sibling must use the search operator on a field the search result reference points to.
        // The filter itself never matches, because its operator is not SEARCH.
        boolean hasSiblingSearchFilter = logicalExpression.conditions()
            .stream()
            .filter(SearchFilter.class::isInstance)
            .map(SearchFilter.class::cast)
            .filter(sf -> sf.operator().equals(FilterOperator.SEARCH))
            .anyMatch(sf -> searchResultReference.containsFieldReference(sf.field()));

        if (!hasSiblingSearchFilter)
        {
            String searchFieldName = searchFieldNameResolver.getSearchFieldName(searchResultReference);
            return new ValidationResult(ErrorCode.SEARCH_RESULT_USE_IN_FILTER_WITHOUT_SEARCH_FILTER, RecordSearchResultOption.getOptionName(filter.field()),
                searchFieldName);
        }
        return new ValidationResult();
    }
}
