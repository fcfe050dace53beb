/*
 * Replaces user-supplied values inside stored query parameters with a localized placeholder
 * string, so the query's shape is kept but its filter values, search terms and search queries are
 * not. removeFilterValues runs five rewrites over one QueryDetailsFromParameters object, writing
 * each result back with its setter and returning the same object. The query record, the
 * related-record data, the search-criteria dictionary and the aggregation columns are each walked
 * down to filter, search and logical-expression entries. Nested logical expressions are handled by
 * recursion. Each rewrite uses the record or dictionary returned by set, and parts with nothing to
 * strip are passed back unchanged.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.query.TypedValueFilterConstants;
import com.torneno.common.query.TypedValueLogicalExpressionConstants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.QueryFilterConstants;
import com.torneno.core.expr.portable.cdt.SearchConstants;
import com.torneno.record.queryperformancemonitor.entities.QueryDetailsFromParameters;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RecordQueryDetailsValueRemoverImpl implements RecordQueryDetailsValueRemover {

    private final ServiceContextProvider serviceContextProvider;
    private SafeTracer tracer;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "SafeTracer is not being mutated here")
    public RecordQueryDetailsValueRemoverImpl(ServiceContextProvider serviceContextProvider, SafeTracer tracer) {
        this.serviceContextProvider = serviceContextProvider;
        this.tracer = tracer;
    }

    @Override
    public QueryDetailsFromParameters removeFilterValues(QueryDetailsFromParameters queryParameters) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsValueRemover#removeFilterValues")) {
            // The query's logical expression and top-level filter are stripped first; the
            // aggregation step below reads the query back after this write.
            queryParameters.setQuery(removeRecordQueryFilterValues(queryParameters.getQuery()));
            queryParameters.setSearchTerm(removeSearchTermValue(queryParameters.getSearchTerm()));
            queryParameters.setRelatedRecordData(removeRelatedRecordDataFilterValues(queryParameters.getRelatedRecordData()));
            queryParameters.setSearchCriteria(removeSearchTermDictionaryFilterValues(queryParameters.getSearchCriteria()));
            // Reads the query already rewritten above, so the logical-expression and aggregation
            // rewrites are both kept; reading the original query instead would let this write
            // discard the earlier one.
            queryParameters.setQuery(removeRecordAggregationFilterValues(queryParameters.getQuery()));

            return queryParameters;
        }
    }

    /**
     * A null or null-valued criteria returns plain null, not the original Value. A filter
     * dictionary has its values replaced directly. A logical-expression dictionary has its
     * "conditions" array rewritten. Any other dictionary is returned as it came.
     */
    private Value removeSearchTermDictionaryFilterValues(Value searchCriteria) {
        if (searchCriteria == null || searchCriteria.isNull()) {
            return null;
        }

        Dictionary criteriaDictionary = (Dictionary) searchCriteria.getValue();

        if (TypedValueFilterConstants.isDictionaryAFilter(criteriaDictionary)) {
            return Value.valueOf(createStrippedFilterDictionary(criteriaDictionary));
        }

        if (TypedValueLogicalExpressionConstants.isDictionaryALogicalExpression(criteriaDictionary)) {
            Dictionary[] conditions = (Dictionary[]) criteriaDictionary.getValue("conditions").getValue();
            Dictionary[] newConditionsWithStrippedFilterValues = overwriteDictionaryFilterValues(conditions);
            return Value.valueOf(criteriaDictionary.set("conditions", Value.valueOf(newConditionsWithStrippedFilterValues)));
        }

        return searchCriteria;
    }

    /**
     * Builds a new array of the same length and keeps each condition at its index, so order and
     * positions in the conditions list are preserved.
     */
    private Dictionary[] overwriteDictionaryFilterValues(Dictionary[] oldConditions) {
        Dictionary[] newConditions = new Dictionary[oldConditions.length];

        for (int i = 0; i < oldConditions.length; i++) {
            if (TypedValueFilterConstants.isDictionaryAFilter(oldConditions[i])) {
                newConditions[i] = createStrippedFilterDictionary(oldConditions[i]);
                continue;
            }

            // Nested logical expressions recurse through traverseDictionaryConditions, so nesting
            // of any depth is stripped.
            if (TypedValueLogicalExpressionConstants.isDictionaryALogicalExpression(oldConditions[i])) {
                newConditions[i] = traverseDictionaryConditions(oldConditions[i]);
            }
        }

        return newConditions;
    }

    /**
     * Rewrites the "conditions" array of one nested logical-expression dictionary and returns the
     * dictionary produced by set with that array.
     */
    private Dictionary traverseDictionaryConditions(Dictionary conditions) {
        Dictionary[] overwrittenConditions = overwriteDictionaryFilterValues((Dictionary[]) conditions.getValue("conditions").getValue());
        return conditions.set("conditions", Value.valueOf(overwrittenConditions));
    }

    /**
     * Both "value" and "valueReadOnly" receive the same placeholder, so neither copy of the
     * original value survives in the dictionary.
     */
    private Dictionary createStrippedFilterDictionary(Dictionary oldFilterDictionary) {
        String localizedStrippedFilterValue = QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(serviceContextProvider.get().getLocale());
        return oldFilterDictionary
                .set("value", Value.valueOf(localizedStrippedFilterValue))
                .set("valueReadOnly", Value.valueOf(localizedStrippedFilterValue));
    }

    private Value removeRelatedRecordDataFilterValues(Value oldRelatedRecordDataValueList) {
        // Null and empty lists are returned as they are, with no new array built.
        if (Value.isNull(oldRelatedRecordDataValueList) || Value.isEmptyList(oldRelatedRecordDataValueList)) {
            return oldRelatedRecordDataValueList;
        }

        List<Record> newRelatedRecordDataList = new ArrayList<>();

        for (Record relatedRecordData : (Record[]) oldRelatedRecordDataValueList.getValue()) {
            // Null entries are skipped, so the rebuilt list can be shorter than the input, e.g.
            // [null, r] becomes a one-element list holding the rewritten r.
            if (relatedRecordData != null) {
                Record oldQueryLogicalExpression = (Record) relatedRecordData.get("filter");
                // An entry whose filter is null, or lacks the "logicalExpression|filter|search"
                // field, keeps its filter as is, but "filter" is still set back on the entry.
                Boolean queryLogicalExpressionIsNull = oldQueryLogicalExpression == null
                        || oldQueryLogicalExpression.get("logicalExpression|filter|search") == null;

                Record newLogicalExpression = queryLogicalExpressionIsNull ? oldQueryLogicalExpression :
                        overwriteQueryFilterValuesInLogicalExpressionField(oldQueryLogicalExpression);

                Record newRelatedRecordData = relatedRecordData.set("filter", Value.valueOf(newLogicalExpression));
                newRelatedRecordDataList.add(newRelatedRecordData);
            }
        }

        // If every entry was null there is nothing to rebuild, so the original value is returned
        // instead of an empty list.
        if (newRelatedRecordDataList.isEmpty()) {
            return oldRelatedRecordDataValueList;
        }

        Record[] newRelatedRecordDataArray = newRelatedRecordDataList.toArray(new Record[0]);
        return Value.valueOf(newRelatedRecordDataArray);
    }

    /**
     * Any non-blank term becomes the placeholder, while null, "" and whitespace such as "  "
     * become null.
     */
    private String removeSearchTermValue(String searchTerm) {
        return StringUtils.isNotBlank(searchTerm) ?
                QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(serviceContextProvider.get().getLocale()) : null;
    }

    /**
     * Returns the input untouched when it or its inner value is null.
     */
    private Value removeRecordQueryFilterValues(Value recordQueryValue) {
        if (recordQueryValue == null || recordQueryValue.getValue() == null) {
            return recordQueryValue;
        }

        Record oldRecordQueryRecord = (Record) recordQueryValue.getValue();
        Record oldQueryLogicalExpression = (Record) oldRecordQueryRecord.get("logicalExpression");
        Record oldQueryFilter = (Record) oldRecordQueryRecord.get("filter");
        Boolean queryLogicalExpressionIsNull = oldQueryLogicalExpression == null
                || oldQueryLogicalExpression.get("logicalExpression|filter|search") == null;
        Boolean queryFilterIsNull = oldQueryFilter == null;

        // With neither a logical expression holding entries nor a top-level filter, nothing is
        // rewritten and the original Value is returned.
        if (queryFilterIsNull && queryLogicalExpressionIsNull) {
            return recordQueryValue;
        }

        // Only the present parts are rewritten; an absent part is set back on the record as its
        // old value, so each field keeps its null or original content.
        Record newLogicalExpression = queryLogicalExpressionIsNull ? oldQueryLogicalExpression :
                overwriteQueryFilterValuesInLogicalExpressionField(oldQueryLogicalExpression);

        Record newFilter = queryFilterIsNull ? oldQueryFilter : createStrippedQueryFilterRecord(oldQueryFilter);

        Record newRecordQuery = oldRecordQueryRecord
                .set("logicalExpression", Value.valueOf(newLogicalExpression))
                .set("filter", Value.valueOf(newFilter));

        return Value.valueOf(newRecordQuery);
    }


    /**
     * Walks query → "aggregation" → "columns" → each column's "filters" → each entry's "filters"
     * record, returning the original Value at the first missing or empty level.
     */
    private Value removeRecordAggregationFilterValues(Value recordQueryValue) {
        if (Value.isNull(recordQueryValue)) {
            return recordQueryValue;
        }

        Record oldRecordQueryRecord = (Record) recordQueryValue.getValue();
        Record oldAggregation = (Record) oldRecordQueryRecord.get("aggregation");

        if (oldAggregation == null) {
            return recordQueryValue;
        }

        Record[] oldColumns = (Record[]) oldAggregation.get("columns");

        if (oldColumns == null || oldColumns.length == 0) {
            return recordQueryValue;
        }

        Record[] newColumns = overwriteAggregationColumns(oldColumns);
        Record newRecordQueryRecord = oldRecordQueryRecord;

        // When Arrays.equals finds the rewritten columns equal to the old ones, the original Value
        // is returned and no new aggregation or query record is built.
        if (!Arrays.equals(newColumns, oldColumns)) {
            Record newAggregation = oldAggregation.set("columns", Value.valueOf(newColumns));
            newRecordQueryRecord = oldRecordQueryRecord.set("aggregation", Value.valueOf(newAggregation));
        } else {
            return recordQueryValue;
        }

        return Value.valueOf(newRecordQueryRecord);
    }

    /**
     * Columns that are null or have no "filters" are copied by reference, so the result keeps the
     * input's length and order.
     */
    private Record[] overwriteAggregationColumns(Record[] oldColumns) {
        List<Record> newColumns = new ArrayList<>();

        for (Record oldColumn : oldColumns) {
            if (oldColumn == null || oldColumn.get("filters") == null) {
                newColumns.add(oldColumn);
                continue;
            }

            Record[] oldAggregationColumnFilters = (Record[]) oldColumn.get("filters");
            Record[] newAggregationColumnFilters = overwriteAggregationColumnFilters(oldAggregationColumnFilters);

            // A column is replaced only when its rewritten filter array differs from the old one
            // by Arrays.equals; otherwise the original column object is kept.
            if (!Arrays.equals(oldAggregationColumnFilters, newAggregationColumnFilters)) {
                newColumns.add(oldColumn.set("filters", Value.valueOf(newAggregationColumnFilters)));
            } else {
                newColumns.add(oldColumn);
            }
        }

        return newColumns.toArray(new Record[newColumns.size()]);
    }

    private Record[] overwriteAggregationColumnFilters(Record[] oldAggregationColumnFilters) {
        List<Record> newAggregationColumnFilters = new ArrayList<>();

        for (Record oldAggregationColumnFilter : oldAggregationColumnFilters) {
            // Entries that are null or lack "filters" are kept as they are; the rest get "filters"
            // set even when that record has no expression field to rewrite.
            if (oldAggregationColumnFilter == null || oldAggregationColumnFilter.get("filters") == null) {
                newAggregationColumnFilters.add(oldAggregationColumnFilter);
                continue;
            }

            Record oldFilters = (Record) oldAggregationColumnFilter.get("filters");
            Record newFilters = oldFilters.get("logicalExpression|filter|search") == null ? oldFilters :
                    overwriteQueryFilterValuesInLogicalExpressionField(oldFilters);
            newAggregationColumnFilters.add(oldAggregationColumnFilter.set("filters", Value.valueOf(newFilters)));
        }

        return newAggregationColumnFilters.toArray(new Record[newAggregationColumnFilters.size()]);
    }

    /**
     * Callers check first that "logicalExpression|filter|search" is non-null, since its array is
     * cast and iterated here without a null check.
     */
    private Record overwriteQueryFilterValuesInLogicalExpressionField(Record logicalExpressionRecord) {
        Variant[] overwrittenFiltersAndSearches = overwriteExpressionsFiltersAndSearches(
                (Variant[]) logicalExpressionRecord.get("logicalExpression|filter|search"));

        return logicalExpressionRecord.set("logicalExpression|filter|search", Value.valueOf(overwrittenFiltersAndSearches));
    }

    /**
     * Entries are dispatched by comparing their type with == against the three types looked up at
     * the start of each call. Logical expressions recurse, query filters get their value replaced,
     * and searches get their searchQuery replaced. Each result is stored at the same index.
     */
    private Variant[] overwriteExpressionsFiltersAndSearches(Variant[] oldExpressionsFiltersAndSearches) {
        Type logicalExpressionType = Type.getType(LogicalExpressionConstants.QNAME);
        Type queryFilterType = Type.getType(QueryFilterConstants.QNAME);
        Type searchType = Type.getType(SearchConstants.QNAME);

        Variant[] newExpressionsFiltersAndSearches = new Variant[oldExpressionsFiltersAndSearches.length];

        for (int i = 0; i < oldExpressionsFiltersAndSearches.length; i++) {
            if (oldExpressionsFiltersAndSearches[i].getType() == logicalExpressionType) {
                newExpressionsFiltersAndSearches[i] = traverseLogicalExpression(oldExpressionsFiltersAndSearches[i]);
            } else if (oldExpressionsFiltersAndSearches[i].getType() == queryFilterType) {
                newExpressionsFiltersAndSearches[i] = overwriteValueInQueryFilter(oldExpressionsFiltersAndSearches[i]);
            } else if (oldExpressionsFiltersAndSearches[i].getType() == searchType) {
                newExpressionsFiltersAndSearches[i] = overwriteSearchQuery(oldExpressionsFiltersAndSearches[i]);
            }
        }

        return newExpressionsFiltersAndSearches;
    }

    /**
     * Guards against null variants and records without the expression field, so recursion stops at
     * leaves and empty expressions.
     */
    private Variant traverseLogicalExpression(Variant logicalExpressionVariant) {
        if (logicalExpressionVariant == null || logicalExpressionVariant.getValue() == null) {
            return logicalExpressionVariant;
        }

        Record oldLogicalExpressionRecord = (Record) logicalExpressionVariant.getValue();

        if (oldLogicalExpressionRecord.get("logicalExpression|filter|search") == null) {
            return logicalExpressionVariant;
        }

        Record newLogicalExpressionRecord = oldLogicalExpressionRecord
                .set("logicalExpression|filter|search",
                        Value.valueOf(overwriteExpressionsFiltersAndSearches(
                                (Variant[]) oldLogicalExpressionRecord.get("logicalExpression|filter|search"))));

        // The rewritten record is wrapped in a new Variant, so the caller's array gets a fresh
        // element rather than the original variant.
        return new Variant(Value.valueOf(newLogicalExpressionRecord));
    }

    private Variant overwriteValueInQueryFilter(Variant queryFilter) {
        Record oldQueryFilterRecord = (Record) queryFilter.getValue();
        Record newQueryFilterRecord = createStrippedQueryFilterRecord(oldQueryFilterRecord);

        return new Variant(Value.valueOf(newQueryFilterRecord));
    }

    /**
     * The filter's "value" is replaced with the placeholder wrapped in a Variant. Unlike the
     * dictionary path, there is no "valueReadOnly" field here.
     */
    private Record createStrippedQueryFilterRecord(Record oldQueryFilterRecord) {
        return oldQueryFilterRecord.set("value",
                Variant.toVariant(Value.valueOf(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(
                        serviceContextProvider.get().getLocale()))));
    }

    /**
     * Only "searchQuery" is replaced; every other field of the search record is kept from the
     * original.
     */
    private Variant overwriteSearchQuery(Variant search) {
        Record oldSearchRecord = (Record) search.getValue();
        Record newSearchRecord = oldSearchRecord.set("searchQuery",
                Value.valueOf(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(
                        serviceContextProvider.get().getLocale())));

        return Variant.toVariant(Value.valueOf(newSearchRecord));
    }
}
