// Replacement for the data service client.
package com.appian.data.client.api.query;

import com.appian.data.client.MemoryStore;
import com.appian.data.client.api.TableRef;
import com.cognitect.transit.Keyword;
import com.cognitect.transit.TransitFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A query of one table, with filters, projections,
 * grouping, sorting, a limit and a paging cursor. The client runs it against the in-memory store.
 */
public class Query {
  private final TableRef target;
  protected final List<MemoryStore.Expr> filters = new ArrayList<>();
  protected final Map<String, Object> projections = new LinkedHashMap<>();
  protected boolean groupAll;
  protected int limit = -1;
  protected int offset;

  protected Query(TableRef target) {
    this.target = target;
  }

  public static Query target(TableRef target) {
    return new Query(Objects.requireNonNull(target));
  }

  public TableRef getTarget() {
    return target;
  }

  /** Adds a filter; all filters of a query must hold. */
  public Query filter(Filter filter) {
    filters.add(filter);
    return this;
  }

  /** Projects a column under its own name. */
  public Query project(String column) {
    projections.put(column, ColumnRef.of(column));
    return this;
  }

  public Query project(String alias, Projection projection) {
    projections.put(alias, projection);
    return this;
  }

  public Query group(Groups groups) {
    groupAll = groups.all;
    return this;
  }

  /** At most this many rows; a negative limit returns all. */
  public Query limit(int limit) {
    this.limit = limit;
    return this;
  }

  /** Continues after the rows of the page this cursor was returned with. */
  public Query cursor(String cursor) {
    this.offset = cursor == null ? 0 : Integer.parseInt(cursor);
    return this;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }

  /** Runs the query on a transaction's view of the store. */
  public List<Map<String, Object>> run(MemoryStore.Tx tx) {
    MemoryStore store = tx.store();
    if (SYSTEM_NAMESPACE.equals(target.getNamespace())) {
      List<Map<String, Object>> rows = "namespace".equals(target.getName())
          ? store.namespaceCatalog() : store.tableCatalog();
      return MemoryStore.select(tx, null, rows, filters, projections, groupAll, offset, limit);
    }
    MemoryStore.Table t;
    try {
      t = tx.table(target);
    } catch (com.appian.data.client.AdsUserInputException e) {
      throw new com.appian.data.client.AdsUserInputException(MemoryStore.INVALID_TARGET, "query target does not exist",
          Map.of("table", target.getName(), "namespace", target.getNamespace()));
    }
    return MemoryStore.select(tx, t, MemoryStore.rowsOf(t), t.withPolicy(filters), projections, groupAll, offset,
        limit);
  }

  /** Namespace of the catalog tables (tables, namespaces). */
  public static final String SYSTEM_NAMESPACE = "_ads";

  @Override
  public String toString() {
    return "query(" + target + ", filters=" + filters + ", project=" + projections.keySet() + ", limit=" + limit + ")";
  }

  /** A condition on a row. */
  public static class Filter implements MemoryStore.Expr {
    protected final String op;
    protected final Object property;
    protected final Object value;
    protected final List<? extends MemoryStore.Expr> children;

    protected Filter(String op, Object property, Object value, List<? extends MemoryStore.Expr> children) {
      this.op = op;
      this.property = property;
      this.value = value;
      this.children = children;
    }

    public static Filter and(Filter... filters) {
      return new Filter("and", null, null, Arrays.asList(filters));
    }

    public static Filter or(Filter... filters) {
      return new Filter("or", null, null, Arrays.asList(filters));
    }

    public static Filter eq(Object property, Object value) {
      return op("=", property, value);
    }

    public static Filter ne(Object property, Object value) {
      return op("<>", property, value);
    }

    public static Filter in(Object property, Collection<?> values) {
      return op("in", property, values);
    }

    public static Filter isNull(Object property) {
      return op("isNull", property, null);
    }

    public static Filter isNotNull(Object property) {
      return op("isNotNull", property, null);
    }

    public static Filter op(String operator, Object property, Object value) {
      return new Filter(operator, property, value, List.of());
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      switch (op) {
        case "and": return children.stream().allMatch(f -> MemoryStore.bool(f.eval(ctx)));
        case "or": return children.stream().anyMatch(f -> MemoryStore.bool(f.eval(ctx)));
        default: return MemoryStore.test(op, MemoryStore.prop(property, ctx), MemoryStore.value(value, ctx));
      }
    }

    @Override
    public String toString() {
      return children.isEmpty() ? op + "(" + property + ", " + value + ")" : op + children;
    }
  }

  /** A value computed from properties: an aggregate, arithmetic, a date part, a case. */
  public static class Function implements Property {
    public static final Keyword COUNT = TransitFactory.keyword("count");
    public static final Keyword SUM = TransitFactory.keyword("sum");
    public static final Keyword MIN = TransitFactory.keyword("min");
    public static final Keyword MAX = TransitFactory.keyword("max");
    public static final Keyword AVG = TransitFactory.keyword("avg");
    public static final Keyword DISTINCT = TransitFactory.keyword("distinct");
    public static final Keyword COALESCE = TransitFactory.keyword("coalesce");
    public static final Keyword ADD = TransitFactory.keyword("add");
    public static final Keyword DIFF = TransitFactory.keyword("diff");
    public static final Keyword MULT = TransitFactory.keyword("mult");
    public static final Keyword DIV = TransitFactory.keyword("div");
    public static final Keyword CONCAT = TransitFactory.keyword("concat");
    public static final Keyword CASE = TransitFactory.keyword("case");
    public static final Keyword YEAR = TransitFactory.keyword("year");
    public static final Keyword MONTH = TransitFactory.keyword("month");
    public static final Keyword DAY = TransitFactory.keyword("day");
    public static final Keyword HOUR = TransitFactory.keyword("hour");
    public static final Keyword MINUTE = TransitFactory.keyword("minute");
    public static final Keyword FLATTEN = TransitFactory.keyword("flatten");
    public static final Keyword DATE_SUB = TransitFactory.keyword("datesub");

    protected final Keyword name;
    protected final List<Object> args;

    protected Function(Keyword name, List<Object> args) {
      this.name = name;
      this.args = args;
    }

    public static Function of(Keyword name, Object... args) {
      return new Function(name, Arrays.asList(args));
    }

    public static Function count(Object property) {
      return of(COUNT, property);
    }

    public static Function flatten(Object property) {
      return of(FLATTEN, property);
    }

    public static Function concat(List<?> values) {
      return new Function(CONCAT, new ArrayList<>(values));
    }

    /** The time between two dates, in whole units. */
    public static Function dateSub(TimeUnit unit, Object end, Object start) {
      return of(DATE_SUB, unit, end, start);
    }

    public static CaseBuilder caseBuilder() {
      return new CaseBuilder();
    }

    public Keyword getName() {
      return name;
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      return MemoryStore.call(name.getName(), args, ctx);
    }

    @Override
    public boolean aggregate() {
      return MemoryStore.isAggregate(name.getName());
    }

    @Override
    public String toString() {
      return name.getName() + args;
    }

    /** Builds a case: the value of the first case whose filter holds, else the default. */
    public static final class CaseBuilder {
      private final List<Object> args = new ArrayList<>();
      private Object defaultValue;

      public CaseBuilder addCase(Filter when, Object then) {
        args.add(when);
        args.add(then);
        return this;
      }

      public CaseBuilder defaultValue(Object value) {
        this.defaultValue = value;
        return this;
      }

      public Function build() {
        List<Object> all = new ArrayList<>(args);
        all.add(defaultValue);
        return new Function(CASE, all);
      }
    }
  }

  /** A join from a column of the queried table to a column of another table. */
  public static class Join {
    protected final Object source;
    protected final Object target;
    protected final TableRef targetTable;
    protected final Filter filter;

    protected Join(Object source, Object target, TableRef targetTable, Filter filter) {
      this.source = source;
      this.target = target;
      this.targetTable = targetTable;
      this.filter = filter;
    }

    public static Join on(ColumnRef source, ColumnRef target, TableRef targetTable) {
      return new Join(source, target, targetTable, null);
    }

    public Join filter(Filter filter) {
      return new Join(source, target, targetTable, filter);
    }

    /** Rows of the joined table for the current row. */
    public List<Map<String, Object>> rows(MemoryStore.Ctx ctx) {
      return MemoryStore.related(ctx, source, target, targetTable, filter);
    }

    public MemoryStore.Table table(MemoryStore.Ctx ctx) {
      return ctx.tx().tableIfExists(targetTable);
    }

    @Override
    public String toString() {
      return "join(" + source + " = " + targetTable + "." + target + ")";
    }
  }

  /** A property of the rows joined to the current row: the list of its values. */
  public static class RelatedProp implements Property {
    protected final Join join;
    protected final Object property;

    protected RelatedProp(Join join, Object property) {
      this.join = join;
      this.property = property;
    }

    public static RelatedProp of(Join join, Object property) {
      return new RelatedProp(join, property);
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      List<Map<String, Object>> rows = join.rows(ctx);
      return MemoryStore.onRows(ctx, join.table(ctx), rows, property);
    }

    @Override
    public String toString() {
      return join + "." + property;
    }
  }

  /** What a projection returns under its alias. */
  public static class Projection implements MemoryStore.Expr {
    protected final Object property;

    protected Projection(Object property) {
      this.property = property;
    }

    public static Projection target(Object property) {
      return new Projection(property);
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      return MemoryStore.prop(property, ctx);
    }
  }

  /** The grouping of a query: all rows as one group. */
  public static class Groups {
    final boolean all;

    protected Groups(boolean all) {
      this.all = all;
    }

    public static Groups all() {
      return new Groups(true);
    }
  }
}
