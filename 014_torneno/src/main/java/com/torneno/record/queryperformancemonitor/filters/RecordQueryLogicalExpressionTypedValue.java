/*
 * Builds a tree of logical-expression builders from a TypedValueLogicalExpression. Each
 * TypedValueFilter condition becomes a RecordQueryFilterTypedValue, and each nested
 * TypedValueLogicalExpression becomes another instance of this class, recursively. Only the root
 * prints the localized pre and post comments, chosen by the criteria type; every nested filter and
 * expression is switched off right after construction.
 */
package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.torneno.record.queryperformancemonitor.service.QueryPerformanceMonitorI18NHelper;
import com.torneno.record.queryperformancemonitor.service.RecordQueryFilter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryLogicalExpression;

import java.util.Locale;

/**
 * implementation of {@link AbstractRecordQueryLogicalExpression} for {@link TypedValueLogicalExpression}
 */
public class RecordQueryLogicalExpressionTypedValue extends AbstractRecordQueryLogicalExpression<TypedValueLogicalExpression> {

    private RecordQueryCriteriaType criteriaType;

    /**
     * @param typedValueLogicalExpression   the LogicalExpression to parse
     * @param criteriaType                  the type of criteria this object represents
     */
    public RecordQueryLogicalExpressionTypedValue(TypedValueLogicalExpression typedValueLogicalExpression, RecordQueryCriteriaType criteriaType) {
        super(typedValueLogicalExpression);
        // Conditions of any other type are dropped. Filters and nested expressions go into
        // separate lists, so conditions f1, OR(f2), f3 render as filters f1, f3 followed by
        // logicalExpressions OR(f2).
        this.recordQueryFilters.addAll(typedValueLogicalExpression.getConditions().stream()
                .filter(c -> c instanceof TypedValueFilter)
                .map((filter) -> createQueryFilter((TypedValueFilter) filter))
                .toList());

        this.recordQueryLogicalExpressions.addAll(typedValueLogicalExpression.getConditions().stream()
                .filter(c -> c instanceof TypedValueLogicalExpression)
                .map((filter) -> createLogicalExpression((TypedValueLogicalExpression) filter, criteriaType))
                .toList());

        this.criteriaType = criteriaType;
        this.setGenerateComment(true);
    }

    private RecordQueryFilter createQueryFilter(TypedValueFilter typedValueFilter) {
        RecordQueryFilter recordQueryFilter = new RecordQueryFilterTypedValue(typedValueFilter, criteriaType);
        // The filter's constructor turns comments on, so they are turned off here once it returns.
        recordQueryFilter.setGenerateComment(false);
        return recordQueryFilter;
    }

    private RecordQueryLogicalExpression createLogicalExpression(TypedValueLogicalExpression typedValueLogicalExpression, RecordQueryCriteriaType criteriaType) {
        RecordQueryLogicalExpression recordQueryLogicalExpression = new RecordQueryLogicalExpressionTypedValue(typedValueLogicalExpression, criteriaType);
        // Nested expressions also turn comments on in their constructor. Without this line each
        // level would repeat the comment pair, so AND(f1, OR(f2)) would get two pairs instead of
        // one.
        recordQueryLogicalExpression.setGenerateComment(false);
        return recordQueryLogicalExpression;
    }

    @Override
    public String getOperator() {
        // The operator's name() text is quoted into the generated operator parameter.
        return getWrappedObject().getOperator().name();
    }

    @Override
    public String getPreCommentMessage(Locale locale) {
        // The base builder calls this only while comments are on, and the constructors leave that
        // true for the root alone.
        return switch (criteriaType) {
            case USER_FILTER_CRITERIA -> QueryPerformanceMonitorI18NHelper.getLocalizedUserFilterPreComment(locale);
            case SEARCH_CRITERIA -> QueryPerformanceMonitorI18NHelper.getLocalizedSearchTermPreComment(locale);
        };
    }

    @Override
    public String getPostCommentMessage(Locale locale) {
        return switch (criteriaType) {
            case USER_FILTER_CRITERIA -> QueryPerformanceMonitorI18NHelper.getLocalizedUserFilterPostComment(locale);
            case SEARCH_CRITERIA -> QueryPerformanceMonitorI18NHelper.getLocalizedSearchTermPostComment(locale);
        };
    }
}
