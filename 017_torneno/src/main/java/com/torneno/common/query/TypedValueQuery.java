/*
 * Builds queries whose criteria compare typed values. The builder keeps the generic builder's
 * parts and build, then copies the projection, grouping, criteria and paging of the built query
 * into a TypedValueQuery. The nested classes are static factories for the filters, logical
 * expressions, columns, aggregations, sorts and searches a query is made of.
 */
package com.torneno.common.query;

import java.util.Arrays;
import java.util.List;

import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A query whose criteria compare {@link TypedValue}s; its builder makes {@link TypedValueFilter}s
 * and {@link TypedValueLogicalExpression}s.
 */
public class TypedValueQuery extends GenericQuery<TypedValue> {
  private static final long serialVersionUID = 1L;

  protected TypedValueQuery(Object projection, boolean grouping, Criteria criteria,
      com.torneno.suiteapi.common.paging.PagingInfo pagingInfo) {
    super(projection, grouping, criteria, pagingInfo);
  }

  public static TypedValueBuilder builder() {
    return new TypedValueBuilder();
  }

  /** A builder that starts from the given query. */
  public static TypedValueBuilder builder(Query<?> query) {
    // The query's value type is not checked here; which of its parts carry over is up to
    // GenericBuilder's constructor.
    return new TypedValueBuilder(query);
  }

  public static class TypedValueBuilder extends GenericQuery.GenericBuilder<TypedValue> {
    protected TypedValueBuilder() {
    }

    protected TypedValueBuilder(Query<?> query) {
      super(query);
    }

    @Override
    protected LogicalExpression<TypedValue> and(List<Criteria> cs) {
      return new TypedValueLogicalExpression(LogicalOperator.AND, cs);
    }

    @Override
    public Query<TypedValue> build() {
      // The generic build assembles the parts, and its result is rebuilt so the caller gets a
      // TypedValueQuery with the same four parts.
      Query<TypedValue> q = super.build();
      return new TypedValueQuery(q.getProjection(), q.isGrouping(), q.getCriteria(), q.getPagingInfo());
    }

    /** Logical expressions over typed-value criteria. */
    public static class LogicalOp {
      public static TypedValueLogicalExpression and(Criteria... conditions) {
        // Both and overloads end in operation, which takes any LogicalOperator, for example OR or
        // NOT.
        return operation(LogicalOperator.AND, Arrays.asList(conditions));
      }

      public static TypedValueLogicalExpression and(List<? extends Criteria> conditions) {
        return operation(LogicalOperator.AND, conditions);
      }

      public static TypedValueLogicalExpression operation(LogicalOperator operator, List<? extends Criteria> conditions) {
        return new TypedValueLogicalExpression(operator, conditions);
      }
    }

    /** Filters on a literal typed value. */
    public static class FilterOpLiteral {
      /**
       * This base of eq, greaterThan and lessThan uses the three-argument constructor, so no value
       * expression is set.
       */
      public static TypedValueFilter filter(String field, FilterOperator operator, TypedValue value) {
        return new TypedValueFilter(field, operator, value);
      }

      public static TypedValueFilter eq(String field, TypedValue value) {
        return filter(field, FilterOperator.EQUALS, value);
      }

      public static TypedValueFilter greaterThan(String field, TypedValue value) {
        return filter(field, FilterOperator.GREATER_THAN, value);
      }

      public static TypedValueFilter lessThan(String field, TypedValue value) {
        return filter(field, FilterOperator.LESS_THAN, value);
      }
    }

    /** Filters whose value is the result of an expression, evaluated when the query runs. */
    public static class FilterOpExpr {
      public static TypedValueFilter filter(String field, FilterOperator operator, String valueExpression) {
        // The literal value is null, so the filter's value comes from the expression alone.
        return new TypedValueFilter(field, operator, null, valueExpression);
      }

      /** A filter with both a value expression and a literal value, either of them null. */
      public static TypedValueFilter newFilter(String field, FilterOperator operator, String valueExpression, TypedValue value) {
        // The constructor takes the value before the expression, the reverse of this method's
        // argument order.
        return new TypedValueFilter(field, operator, value, valueExpression);
      }
    }

    /** Selected columns. */
    public static class Selector {
      public static Column column(String field, String alias) {
        // Columns are visible unless the three-argument form says otherwise.
        return column(field, alias, true);
      }

      public static Column column(String field, String alias, boolean visible) {
        return new Column(field, alias, visible);
      }
    }

    /** Grouped and aggregated columns. */
    public static class Aggregator {
      public static AggregationColumn group(String field, String alias, boolean visible) {
        // The fourth argument marks a grouping column, which has no function; aggregation passes
        // false and the given function.
        return new AggregationColumn(field, alias, visible, true, null);
      }

      public static AggregationColumn aggregation(String field, String alias, boolean visible, AggregationFunction function) {
        return new AggregationColumn(field, alias, visible, false, function);
      }
    }

    /** Sort orders. */
    public static class Order {
      public static SortInfo asc(String field) {
        // true makes the sort ascending, which addPagingInfo reads through isAscending to pick
        // Order.asc.
        return new SortInfo(field, true);
      }

    }

    /** A full-text search. */
    public static class SearchOp {
      public static Search<TypedValue> searchQuery(String searchQuery) {
        // The diamond takes TypedValue from the return type.
        return new Search<>(searchQuery);
      }
    }
  }
}
