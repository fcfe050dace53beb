/*
 * Turns a filter on a search-result field into a predicate over semantic search retrieval results.
 * Three entry points accept a QueryFilter, a SearchFilter or a TypedValueFilter. Each resolves the
 * field to a search-result option, accepts only the similarity score, and hands the score getter,
 * operator and filter value to compareRetrievalResult. Any other field raises
 * INVALID_SEARCH_RESULT_FIELD_FOR_FILTER while the predicate is being built.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.Objects;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * QueryFilter to predicate util functions for semantic search filtering
 */
public final class QueryFilterConversions {

    private QueryFilterConversions() {

    }

    /**
     * Converts an Appian query filter into a predicate on the retrieval result
     * @param qf the query filter
     * @return the predicate
     */
    public static Predicate<RetrievalResult> convertQueryFilterToPredicate(QueryFilter qf) {
        RecordSearchResultOption searchResultOption = RecordSearchResultOption.getOption(qf.getField());
        if(searchResultOption == RecordSearchResultOption.SIMILARITY_SCORE){
            return getSimilarityScorePredicate(RetrievalResult::getScore, qf);
        }
        throw new AppianRuntimeException(ErrorCode.INVALID_SEARCH_RESULT_FIELD_FOR_FILTER, searchResultOption.getName());
    }

    private static Predicate<RetrievalResult> getSimilarityScorePredicate(Function<RetrievalResult, Double> getValue, QueryFilter qf) {
        // The filter value is read and converted once here, so the returned predicate captures a
        // fixed number.
        double value = qf.getValue().doubleValue();
        // The operator is resolved through FilterOperator.get, unlike the SearchFilter overload,
        // which already holds a FilterOperator.
        FilterOperator filterOperator = FilterOperator.get(qf.getOperator());
        return compareRetrievalResult(getValue, filterOperator, () -> value);
    }

    public static Predicate<RetrievalResult> convertQueryFilterToPredicate(SearchFilter qf) {
        RecordSearchResultOption searchResultOption = RecordSearchResultOption.getOption(qf.field());
        if(searchResultOption == RecordSearchResultOption.SIMILARITY_SCORE){
            return getSimilarityScorePredicate(RetrievalResult::getScore, qf);
        }
        throw new AppianRuntimeException(ErrorCode.INVALID_SEARCH_RESULT_FIELD_FOR_FILTER, searchResultOption.getName());
    }

    public static Predicate<RetrievalResult> convertQueryFilterToPredicate(TypedValueFilter filter) {
        RecordSearchResultOption searchResultOption = RecordSearchResultOption.getOption(filter.getField());
        if(searchResultOption == RecordSearchResultOption.SIMILARITY_SCORE){
            // Unlike the other overloads, this reads the value from the filter each time the
            // predicate runs and casts it to Double, so a value that is not a Double fails with
            // ClassCastException during evaluation.
            return compareRetrievalResult(
                    RetrievalResult::getScore,
                    filter.getOperator(),
                    () -> (Double) filter.getValue().getValue());
        }
        throw new AppianRuntimeException(ErrorCode.INVALID_SEARCH_RESULT_FIELD_FOR_FILTER, searchResultOption.getName());
    }

    private static Predicate<RetrievalResult> getSimilarityScorePredicate(Function<RetrievalResult, Double> getValue, SearchFilter qf) {
        double value = qf.value().doubleValue();
        FilterOperator filterOperator = qf.operator();
        return compareRetrievalResult(getValue, filterOperator, () -> value);
    }

    private static Predicate<RetrievalResult> compareRetrievalResult(
            Function<RetrievalResult, Double> getRetrievalResultValue,
            FilterOperator filterOperator,
            DoubleSupplier getFilterValue) {
        // The operator is chosen once, when the predicate is built, so an unsupported operator
        // throws WRONG_FILTER_OPERATOR_FOR_SIMILARITY_SCORE at that point. For example,
        // GREATER_THAN with 0.5 keeps a result scored 0.8 and drops one scored 0.5.
        switch(filterOperator){
            case EQUALS:
                // Equality uses Double.equals on the boxed score, so NaN matches NaN and 0.0 does
                // not match -0.0.
                return (rr) -> Objects.equals(getRetrievalResultValue.apply(rr), getFilterValue.getAsDouble());
            case NOT_EQUALS:
                return (rr) -> !Objects.equals(getRetrievalResultValue.apply(rr), getFilterValue.getAsDouble());
            case GREATER_THAN:
                // The ordering comparisons unbox the score, so a null score throws
                // NullPointerException; only NOT_NULL and IS_NULL handle a null score.
                return (rr) -> getRetrievalResultValue.apply(rr) > getFilterValue.getAsDouble();
            case GREATER_EQUALS_THAN:
                return (rr) -> getRetrievalResultValue.apply(rr) >= getFilterValue.getAsDouble();
            case LESS_THAN:
                return (rr) -> getRetrievalResultValue.apply(rr) < getFilterValue.getAsDouble();
            case LESS_EQUALS_THAN:
                return (rr) -> getRetrievalResultValue.apply(rr) <= getFilterValue.getAsDouble();
            case NOT_NULL:
                return (rr) -> getRetrievalResultValue.apply(rr) != null;
            case IS_NULL:
                return (rr) -> getRetrievalResultValue.apply(rr) == null;
            default:
                throw new AppianRuntimeException(ErrorCode.WRONG_FILTER_OPERATOR_FOR_SIMILARITY_SCORE);
        }
    }

}
