package com.torneno.record.query.semanticsearch.validations.filters;

import com.torneno.core.expr.portable.cdt.LogicalOperator;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

/**
 * Validates how search filters and search result fields are used in the logical expression of a {@code RecordQuery}.
 */
public class LogicalExpressionValidator implements SemanticSearchValidator {
    /**
     * Used only to build arguments for error messages, so it is called only when an error is about
     * to be returned.
     */
    private final SearchFieldNameResolver searchFieldNameResolver;

    public LogicalExpressionValidator(SearchFieldNameResolver searchFieldNameResolver) {
        this.searchFieldNameResolver = searchFieldNameResolver;
    }

    /**
     * @param semanticSearchValidatorData data generated for a {@code RecordQuery} that needs to be validated against
     * the semantic search validators.
     */
    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        return validateSearchResultFilterUsage(semanticSearchValidatorData.recordQuery().getLogicalExpression());
    }

    /**
     * @param logicalExpression a logical expression that is part of a record query
     * @return a {@code ValidationResult} with the first error found in the sub-expressions, or an empty result.
     */
    private ValidationResult validateSearchResultFilterUsage(LogicalExpression logicalExpression) {
        // Stops at the first error, so the order of the sub-expressions decides which error is
        // reported. An empty expression passes.
        for (Object subExpression : logicalExpression.getLogicalExpressionOrFilterOrSearch()) {
            // The current expression is passed as the parent so that the regular-filter checks can
            // read its operator and its direct siblings.
            var result = validateSubExpression(logicalExpression, subExpression);
            if (result.hasError()) {
                return result;
            }
        }
        return new ValidationResult();
    }

    /**
     * @param logicalExpression a logical expression with search filters and standard filters.
     * @param subExpression a nested object inside {@code logicalExpression}.
     * @return a result from directly validating {@code subExpression} in different ways depending on the type. If it's
     * another logical expression, it calls the {@code validateSearchResultFilterUsage} function recursively to the
     * {@code subExpression}.
     */
    private ValidationResult validateSubExpression(LogicalExpression logicalExpression, Object subExpression) {
        // Nested expressions recurse with themselves as the new parent. Filters with the "search"
        // operator are checked as search filters. Filters on a search result with any other
        // operator are checked against the parent. Anything else passes.
        if (isSubLogicalExpression(subExpression)) {
            return validateSearchResultFilterUsage((LogicalExpression) subExpression);
        } else if (isSearchQueryFilter(subExpression)) {
            QueryFilter queryFilter = (QueryFilter) subExpression;
            return validateSearchQueryFilter(queryFilter);
        } else if (isSearchResultFieldInRegularFilter(subExpression)) {
            return validateRegularFilter(logicalExpression, (QueryFilter) subExpression);
        }
        return new ValidationResult();
    }

    private ValidationResult validateRegularFilter(LogicalExpression logicalExpression, QueryFilter queryFilter) {
        // The OR check runs first, so a search-result filter under OR reports that error even when
        // it also lacks a sibling search filter.
        var orValidation = validateSearchResultNotUsedInOrOperatorLogicalExpression(queryFilter, logicalExpression);
        if (orValidation.hasError()) {
            return orValidation;
        }

        return validateSearchResultFilterHasSiblingSearchFilter(queryFilter, logicalExpression);
    }

    private ValidationResult validateSearchQueryFilter(QueryFilter queryFilter) {
        // A search filter may not target a search result field itself, such as the search score.
        if (RecordSearchResultReference.isSearchResult(queryFilter.getField())) {
            return new ValidationResult(
                    ErrorCode.SEARCH_FILTER_ON_SEARCH_RESULT,
                    RecordSearchResultOption.getOptionName(queryFilter.getField()));
        }
        return new ValidationResult();
    }

    /**
     * @param queryFilter filter on the record search field or search score filter
     * @param logicalExpression logical expression containing the {@code queryFilter}
     * @return a result validating that search score / search field filters are not used in OR logical expressions.
     */
    private ValidationResult validateSearchResultNotUsedInOrOperatorLogicalExpression(
            QueryFilter queryFilter,
            LogicalExpression logicalExpression) {
        // Only the direct parent's operator is checked. A search-result filter inside an AND that
        // is itself nested in an OR passes this check.
        if (logicalExpression.getOperator() == LogicalOperator.OR) {
            String searchFieldName =
                    searchFieldNameResolver.getSearchFieldName(new RecordSearchResultReference(queryFilter.getField()));
            return new ValidationResult(
                    ErrorCode.SEARCH_RESULT_FILTER_IN_OR_LOGICAL_EXPRESSION,
                    RecordSearchResultOption.getOptionName(queryFilter.getField()),
                    searchFieldName);
        }
        return new ValidationResult();
    }

    /**
     * @param queryFilter filter on the record search field or search score filter
     * @param parentLogicalExpression parent logical expression containing the {@code queryFilter}
     * @return ValidationResult indicating whether a search result filter has a sibling search filter on the same
     * field.
     */
    private ValidationResult validateSearchResultFilterHasSiblingSearchFilter(
            QueryFilter queryFilter,
            LogicalExpression parentLogicalExpression) {
        RecordSearchResultReference searchResultReference = new RecordSearchResultReference(queryFilter.getField());
        // Only direct siblings in the same expression count. A matching search filter in a nested
        // or enclosing expression does not satisfy the rule. The operator match on "search" is
        // exact and case-sensitive.
        boolean hasSiblingSearchFilter = parentLogicalExpression.getLogicalExpressionOrFilterOrSearch().stream()
                .filter(QueryFilter.class::isInstance)
                .map(QueryFilter.class::cast)
                .filter(qf -> qf.getOperator().equals("search"))
                .anyMatch(qf -> searchResultReference.containsFieldReference(qf.getField()));

        if (!hasSiblingSearchFilter) {
            String searchFieldName =
                    searchFieldNameResolver.getSearchFieldName(searchResultReference);
            return new ValidationResult(
                    ErrorCode.SEARCH_RESULT_USE_IN_FILTER_WITHOUT_SEARCH_FILTER,
                    RecordSearchResultOption.getOptionName(queryFilter.getField()),
                    searchFieldName);
        }
        return new ValidationResult();
    }

    /**
     * Matches a filter on a search result field whose operator is anything other than "search",
     * for example a comparison on the search score.
     */
    private boolean isSearchResultFieldInRegularFilter(Object subExpression) {
        return subExpression instanceof QueryFilter queryFilter
                && (RecordSearchResultReference.isSearchResult(queryFilter.getField())
                        && !queryFilter.getOperator().equals("search"));
    }

    private boolean isSearchQueryFilter(Object subExpression) {
        return subExpression instanceof QueryFilter queryFilter
                && queryFilter.getOperator().equals("search");
    }

    private boolean isSubLogicalExpression(Object subExpression) {
        return subExpression instanceof LogicalExpression;
    }
}
