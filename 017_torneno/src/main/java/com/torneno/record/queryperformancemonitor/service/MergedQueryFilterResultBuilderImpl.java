/*
 * Builds one merged criteria tree for a monitored query from three sources: the query's own filter
 * or logical expression, the user filters it ran with, and its search criteria. The two portable
 * values are flattened into typed filters and logical expressions. Each is tagged with the kind of
 * criteria it came from and appended to shared lists after the base part. The sizes of those lists
 * then choose between one criterion, an AND of all of them, or none. The result also receives the
 * record type definition and two flags saying whether each portable value could be read.
 */
package com.torneno.record.queryperformancemonitor.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueFilterConstants;
import com.torneno.common.query.TypedValueLogicalExpression;
import com.torneno.common.query.TypedValueLogicalExpressionConstants;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.RecordQueryCriteriaType;
import com.torneno.record.queryperformancemonitor.filters.RecordQueryFilterTypedValue;
import com.torneno.record.queryperformancemonitor.filters.RecordQueryLogicalExpressionBase;
import com.torneno.record.queryperformancemonitor.filters.RecordQueryLogicalExpressionTypedValue;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

/**
 * Merges a stored query's own filters with the user filters and the search criteria it ran with
 * (each a filter or logical expression dictionary, or a list of them): one part is kept as it is,
 * several are combined with AND. User filters or search criteria that cannot be read are left out
 * and noted in the result.
 */
public class MergedQueryFilterResultBuilderImpl implements MergedQueryFilterResultBuilder {
  /**
   * Only handed on to the result; the builder itself does not call it.
   */
  private final RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;

  public MergedQueryFilterResultBuilderImpl(
      RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
  }

  /** The fourth argument holds the applied user filters, the fifth the search criteria. */
  @Override
  public MergedQueryFilterResult buildResult(Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
      QueryFilter queryFilter, LogicalExpression filterCriteria, Value searchCriteria, Value searchFieldValue) {
    List<RecordQueryFilter> filters = new ArrayList<>();
    List<RecordQueryLogicalExpression> expressions = new ArrayList<>();
    // The base criteria are wrapped first and are not guarded. Unlike the user and search parts, a
    // problem here is not turned into a flag.
    BaseFilterOrLogicalExpression base = new BaseFilterOrLogicalExpression(queryFilter, filterCriteria);
    if (base.getQueryFilter() != null) {
      filters.add(base.getQueryFilter());
    }
    if (base.getLogicalExpression() != null) {
      expressions.add(base.getLogicalExpression());
    }
    // The fourth argument is read as user filters and the fifth as search criteria. Both append to
    // the same lists, after the base part.
    boolean userFiltersRead = addCriteria(searchCriteria, RecordQueryCriteriaType.USER_FILTER_CRITERIA, filters, expressions);
    boolean searchRead = addCriteria(searchFieldValue, RecordQueryCriteriaType.SEARCH_CRITERIA, filters, expressions);

    BaseFilterOrLogicalExpression merged;
    // A base filter plus one user filter gives two entries, so both go under a single AND.
    // Expressions and filters are passed as separate lists.
    if (filters.size() + expressions.size() > 1) {
      merged = new BaseFilterOrLogicalExpression(new RecordQueryLogicalExpressionBase(LogicalOperator.AND, expressions, filters));
    } else if (filters.size() == 1) {
      merged = new BaseFilterOrLogicalExpression(filters.get(0));
    } else if (expressions.size() == 1) {
      merged = new BaseFilterOrLogicalExpression(expressions.get(0));
    } else {
      // When there is nothing to filter on, the result wraps a null filter rather than being null
      // itself.
      merged = new BaseFilterOrLogicalExpression((RecordQueryFilter) null);
    }
    return new MergedQueryFilterResultImpl(recordLiteralObjectReferenceExpressionCreator, recordTypeDefinition, merged,
        userFiltersRead, searchRead);
  }

  /** @return false when the value holds criteria that cannot be read */
  private static boolean addCriteria(Value<?> value, RecordQueryCriteriaType type, List<RecordQueryFilter> filters,
      List<RecordQueryLogicalExpression> expressions) {
    // An absent value has nothing to read and counts as success.
    if (value == null || value.isNull()) {
      return true;
    }
    // Criteria are gathered in a local list first, so a value that fails partway adds nothing at
    // all to the shared lists.
    List<Criteria> criteria = new ArrayList<>();
    try {
      collect(value.getValue(), criteria);
    } catch (RuntimeException e) {
      return false;
    }
    for (Criteria c : criteria) {
      // toCriteria returns only these two kinds, so anything that is not a filter is a logical
      // expression. Only top-level criteria carry the type tag; nested conditions stay inside
      // their expression.
      if (c instanceof TypedValueFilter) {
        filters.add(new RecordQueryFilterTypedValue((TypedValueFilter) c, type));
      } else {
        expressions.add(new RecordQueryLogicalExpressionTypedValue((TypedValueLogicalExpression) c, type));
      }
    }
    return true;
  }

  private static void collect(Object value, List<Criteria> into) {
    // Nested Value wrappers are unwrapped, arrays are flattened at any depth, and null items are
    // skipped. An array of two filters and a null gives two criteria.
    if (value instanceof Value) {
      collect(((Value<?>) value).getValue(), into);
    } else if (value instanceof Object[]) {
      for (Object item : (Object[]) value) {
        collect(item, into);
      }
    } else if (value instanceof Dictionary) {
      into.add(toCriteria((Dictionary) value));
    } else if (value != null) {
      // Any other value type, such as a plain string, stops the whole read.
      throw new IllegalArgumentException("Not a filter or logical expression: " + value);
    }
  }

  private static Criteria toCriteria(Dictionary dictionary) {
    // The logical-expression check comes before the filter check, so a dictionary that matches
    // both is read as an expression.
    if (TypedValueLogicalExpressionConstants.isDictionaryALogicalExpression(dictionary)) {
      List<Criteria> conditions = new ArrayList<>();
      collect(dictionary.getValue("conditions"), conditions);
      // Operator text is trimmed and upper-cased, so " and" becomes AND. A name that
      // LogicalOperator does not know makes valueOf throw.
      String operator = String.valueOf(dictionary.getValue("operator").getValue()).trim().toUpperCase();
      return new TypedValueLogicalExpression(LogicalOperator.valueOf(operator), conditions);
    }
    if (TypedValueFilterConstants.isDictionaryAFilter(dictionary)) {
      String operatorSymbol = String.valueOf(dictionary.getValue("operator").getValue());
      // Filter operators are looked up by symbol. An unknown symbol gives null, which is turned
      // into an exception here.
      FilterOperator operator = FilterOperator.get(operatorSymbol);
      if (operator == null) {
        throw new IllegalArgumentException("Unknown operator " + operatorSymbol);
      }
      // A missing or null value key gives a filter with a null value rather than a failure.
      Value<?> value = dictionary.containsKey("value") ? dictionary.getValue("value") : null;
      return new TypedValueFilter(String.valueOf(dictionary.getValue("field").getValue()), operator,
          value == null || value.isNull() ? null : API.valueToTypedValue(value));
    }
    throw new IllegalArgumentException("Not a filter or logical expression: " + dictionary);
  }
}
