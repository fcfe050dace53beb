/*
 * Implements Query with a projection, a grouping flag, combined criteria and paging, all fixed at
 * construction. The builder gathers columns or aggregation columns, a list of criteria, start and
 * batch, and sorts, and can be seeded from an existing query. build() decides grouping from
 * whether any aggregation column was added. It then folds several criteria into one AND expression
 * and creates fresh paging. Static helpers make logical expressions and literal filters to pass to
 * the builder.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * The plain {@link Query}, with its builder and the factories of its parts.
 */
public class GenericQuery<T> implements Query<T> {
  private static final long serialVersionUID = 1L;

  /**
   * The projection is an Aggregation when grouping is true. Otherwise it is a Selection, or null
   * when no columns were chosen.
   */
  private final Object projection;
  private final boolean grouping;
  private final Criteria criteria;
  private final PagingInfo pagingInfo;

  protected GenericQuery(Object projection, boolean grouping, Criteria criteria, PagingInfo pagingInfo) {
    this.projection = projection;
    this.grouping = grouping;
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <P> P getProjection() {
    // The cast is unchecked. The caller must ask for the projection type that matches isGrouping,
    // or a ClassCastException follows at the point of use.
    return (P) projection;
  }

  @Override
  public boolean isGrouping() {
    return grouping;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof GenericQuery)) {
      return false;
    }
    GenericQuery<?> other = (GenericQuery<?>) o;
    // Equality covers all four parts, although toString prints only the criteria and paging.
    return grouping == other.grouping && Objects.equals(projection, other.projection)
        && Objects.equals(criteria, other.criteria) && Objects.equals(pagingInfo, other.pagingInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(projection, grouping, criteria, pagingInfo);
  }

  @Override
  public String toString() {
    return "Query[criteria=" + criteria + ", paging=" + pagingInfo + "]";
  }

  public static <T> GenericBuilder<T> builder() {
    return new GenericBuilder<>();
  }

  /**
   * Builds a {@link GenericQuery}. A query given to start from lends its projection, criteria and
   * paging, which the calls that follow replace or extend.
   */
  public static class GenericBuilder<T> implements Query.Builder<T> {
    /**
     * Null means nothing has been selected, which build keeps as a null projection rather than an
     * empty one.
     */
    private List<Column> columns;
    private final List<AggregationColumn> aggregationColumns = new ArrayList<>();
    /**
     * Criteria gathered here are joined with AND when the query is built.
     */
    private final List<Criteria> criteria = new ArrayList<>();
    private int startIndex;
    /**
     * A batch size of -1 is the default when no paging is given.
     */
    private int batchSize = -1;
    private final List<SortInfo> sorts = new ArrayList<>();

    protected GenericBuilder() {
    }

    protected GenericBuilder(Query<?> query) {
      // The seed query's grouping flag decides which type to cast its projection to. The columns
      // are copied, so changes to this builder leave the seed query untouched.
      if (query.isGrouping()) {
        Aggregation aggregation = query.getProjection();
        aggregationColumns.addAll(aggregation.getColumns());
      } else {
        Selection selection = query.getProjection();
        columns = selection == null ? null : new ArrayList<>(selection.getColumns());
      }
      if (query.getCriteria() != null) {
        criteria.add(query.getCriteria());
      }
      // The seed query's start, batch and sorts are copied. A null paging leaves the defaults in
      // place.
      page(query.getPagingInfo());
    }

    @Override
    public GenericBuilder<T> select(List<Column> cols) {
      // The given list is copied, and a null list clears the selection.
      this.columns = cols == null ? null : new ArrayList<>(cols);
      return this;
    }

    /** Adds the columns to those already selected, as the validator adds a hidden sort column. */
    @Override
    public GenericBuilder<T> select(Column... cols) {
      // Columns are added, not replaced. For example, a selection of [a] followed by select(b)
      // gives [a, b], and with no earlier selection it gives [b].
      List<Column> all = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
      all.addAll(Arrays.asList(cols));
      return select(all);
    }

    @Override
    public GenericBuilder<T> select(String... fields) {
      // This replaces the selection. Each field becomes a visible column with no alias.
      List<Column> cols = new ArrayList<>();
      for (String f : fields) {
        cols.add(new Column(f, null, true));
      }
      return select(cols);
    }

    @Override
    public GenericBuilder<T> aggregate(AggregationColumn column) {
      // aggregate and groupBy both add to the same list. Each column's own grouping flag decides
      // its role, not the method used to add it.
      aggregationColumns.add(column);
      return this;
    }

    @Override
    public GenericBuilder<T> groupBy(AggregationColumn column) {
      aggregationColumns.add(column);
      return this;
    }

    @Override
    public GenericBuilder<T> criteria(Criteria c) {
      // This replaces all criteria gathered so far, including any taken from a seed query. A null
      // value leaves none.
      criteria.clear();
      if (c != null) {
        criteria.add(c);
      }
      return this;
    }

    @Override
    public GenericBuilder<T> and(Criteria... cs) {
      // Nulls are skipped, and the remaining criteria are later joined with AND to those already
      // held.
      for (Criteria c : cs) {
        if (c != null) {
          criteria.add(c);
        }
      }
      return this;
    }

    @Override
    public GenericBuilder<T> page(int start, int batch) {
      // The sorts are left as they are.
      this.startIndex = start;
      this.batchSize = batch;
      return this;
    }

    @Override
    public GenericBuilder<T> page(PagingInfo pagingInfo) {
      if (pagingInfo != null) {
        page(pagingInfo.getStartIndex(), pagingInfo.getBatchSize());
        // A paging object replaces the sorts gathered so far with its own, while sortBy only adds
        // to them.
        sorts.clear();
        sorts.addAll(pagingInfo.getSort());
      }
      return this;
    }

    @Override
    public GenericBuilder<T> sortBy(SortInfo sortInfo) {
      sorts.add(sortInfo);
      return this;
    }

    protected Criteria combinedCriteria() {
      // No criteria gives null, one gives that criteria unchanged, and more gives a single AND
      // expression over all of them.
      if (criteria.isEmpty()) {
        return null;
      }
      // The protected and(List) shown below is the overload called here, not the varargs and.
      return criteria.size() == 1 ? criteria.get(0) : and(criteria);
    }

    protected LogicalExpression<T> and(List<Criteria> cs) {
      return new LogicalExpression<>(LogicalOperator.AND, cs);
    }

    protected PagingInfo pagingInfo() {
      // A new PagingInfo is built on each call from the current start, batch and sort list.
      return new PagingInfo(startIndex, batchSize, sorts);
    }

    @Override
    public Query<T> build() {
      // Any aggregation column makes the query a grouping query. Any selected columns are then
      // dropped.
      boolean grouping = !aggregationColumns.isEmpty();
      Object projection = grouping ? new Aggregation(aggregationColumns) : columns == null ? null : new Selection(columns);
      return new GenericQuery<>(projection, grouping, combinedCriteria(), pagingInfo());
    }

    /** Logical expressions. */
    public static class LogicalOp {
      /**
       * The varargs forms wrap the array with Arrays.asList, so the conditions keep the order
       * given.
       */
      public static <T> LogicalExpression<T> and(Criteria... conditions) {
        return operation(LogicalOperator.AND, Arrays.asList(conditions));
      }

      public static <T> LogicalExpression<T> and(List<? extends Criteria> conditions) {
        return operation(LogicalOperator.AND, conditions);
      }

      public static <T> LogicalExpression<T> or(Criteria... conditions) {
        return operation(LogicalOperator.OR, Arrays.asList(conditions));
      }

      public static <T> LogicalExpression<T> or(List<? extends Criteria> conditions) {
        return operation(LogicalOperator.OR, conditions);
      }

      public static <T> LogicalExpression<T> operation(LogicalOperator operator, Criteria... conditions) {
        return operation(operator, Arrays.asList(conditions));
      }

      public static <T> LogicalExpression<T> operation(LogicalOperator operator, List<? extends Criteria> conditions) {
        return new LogicalExpression<>(operator, conditions);
      }
    }

    /** Filters on a literal value. */
    public static class FilterOpLiteral {
      public static <T> Filter<T> filter(String field, FilterOperator operator, T value) {
        return new Filter<>(field, operator, value);
      }

      public static <T> Filter<T> equal(String field, T value) {
        return filter(field, FilterOperator.EQUALS, value);
      }

      public static <T> Filter<T> greaterThan(String field, T value) {
        return filter(field, FilterOperator.GREATER_THAN, value);
      }

      public static <T> Filter<T> lessThan(String field, T value) {
        return filter(field, FilterOperator.LESS_THAN, value);
      }

      public static <T> Filter<T> isNull(String field) {
        // Null checks carry a null value, and that value takes part in equality.
        return filter(field, FilterOperator.IS_NULL, null);
      }

      public static <T> Filter<T> notNull(String field) {
        return filter(field, FilterOperator.NOT_NULL, null);
      }
    }
  }
}
