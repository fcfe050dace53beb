/*
 * Adapts a TypedValueFilter to the shared a!queryFilter builder and picks localized comment text
 * by whether the filter came from user filters or from a search.
 */
package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.common.query.TypedValueFilter;
import com.torneno.record.queryperformancemonitor.service.QueryPerformanceMonitorI18NHelper;

import java.util.Locale;

/**
 * implementation of {@link AbstractRecordQueryFilter} for {@link TypedValueFilter}
 */
public class RecordQueryFilterTypedValue extends AbstractRecordQueryFilter<TypedValueFilter> {

    private RecordQueryCriteriaType criteriaType;

    public RecordQueryFilterTypedValue(TypedValueFilter filter, RecordQueryCriteriaType criteriaType) {
        super(filter);
        this.criteriaType = criteriaType;
        // Comments start on; RecordQueryLogicalExpressionTypedValue turns them off for every
        // filter it nests.
        this.setGenerateComment(true);
    }

    @Override
    public String getField() {
        return getWrappedFilter().getField();
    }

    @Override
    public String getOperator() {
        // The operator's getSymbol() text is what gets quoted into the generated operator
        // parameter.
        return getWrappedFilter().getOperator().getSymbol();
    }

    @Override
    public String getValue() {
        return getWrappedFilter().getValue().toString();
    }

    @Override
    public String getPreCommentMessage(Locale locale) {
        // Both enum constants are covered, and a null criteriaType throws NullPointerException
        // here. The base builder calls this only while comments are on.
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
