// Replacement for the data service client.
package com.appian.data.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy query of a search space (the entities of a
 * kind, of a view, or having an attribute), with attribute filters, joins between entities,
 * projections, grouping, a limit and a paging cursor.
 */
public class Query {
  private final Object space;
  private final com.appian.data.client.api.query.Query spec;

  private Query(Object space) {
    this.space = space;
    this.spec = new Spec();
  }

  public static Query searchSpace(Object space) {
    return new Query(space);
  }

  public Query filter(com.appian.data.client.api.query.Query.Filter filter) {
    spec.filter(filter);
    return this;
  }

  public Query project(String attribute) {
    spec.project(attribute, Projection.target(attribute));
    return this;
  }

  public Query project(String alias, com.appian.data.client.api.query.Query.Projection projection) {
    spec.project(alias, projection);
    return this;
  }

  public Query group(com.appian.data.client.api.query.Query.Groups groups) {
    spec.group(groups);
    return this;
  }

  public Query limit(int limit) {
    spec.limit(limit);
    return this;
  }

  public Query cursor(String cursor) {
    spec.cursor(cursor);
    return this;
  }

  public int getLimit() {
    return spec.getLimit();
  }

  public int getOffset() {
    return spec.getOffset();
  }

  /** Runs the query on a transaction's view of the store. */
  public List<Map<String, Object>> run(MemoryStore.Tx tx) {
    return ((Spec) spec).run(tx, MemoryStore.searchSpace(tx, space));
  }

  /** Runs the query without its limit and cursor, for paging. */
  public List<Map<String, Object>> runAll(MemoryStore.Tx tx) {
    return ((Spec) spec).runAll(tx, MemoryStore.searchSpace(tx, space));
  }

  @Override
  public String toString() {
    return "searchSpace(" + space + ") " + spec;
  }

  private static final class Spec extends com.appian.data.client.api.query.Query {
    Spec() {
      super(com.appian.data.client.api.TableRef.of("_legacy", "entities"));
    }

    List<Map<String, Object>> run(MemoryStore.Tx tx, List<Map<String, Object>> rows) {
      return MemoryStore.select(tx, null, rows, filters, projections, groupAll, offset, limit);
    }

    List<Map<String, Object>> runAll(MemoryStore.Tx tx, List<Map<String, Object>> rows) {
      return MemoryStore.select(tx, null, rows, filters, projections, groupAll, 0, -1);
    }
  }

  /** An attribute of the entity a query looks at, by reference, name or id. */
  static final class Attr implements com.appian.data.client.api.query.Property {
    private final Object ref;

    Attr(Object ref) {
      this.ref = ref;
    }

    @Override
    public Object eval(MemoryStore.Ctx ctx) {
      return ctx.row().get(MemoryStore.attrKey(ctx.tx(), ref));
    }

    @Override
    public String toString() {
      return String.valueOf(ref);
    }
  }

  static Object attr(Object ref) {
    return ref instanceof MemoryStore.Expr ? ref : new Attr(ref);
  }

  /** Filters on attributes. */
  public static class Filter extends com.appian.data.client.api.query.Query.Filter {
    Filter(String op, Object property, Object value, List<? extends MemoryStore.Expr> children) {
      super(op, property, value, children);
    }

    public static Filter and(com.appian.data.client.api.query.Query.Filter... filters) {
      return new Filter("and", null, null, Arrays.asList(filters));
    }

    public static Filter or(com.appian.data.client.api.query.Query.Filter... filters) {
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
      return new Filter(operator, attr(property), value, List.of());
    }
  }

  /** Functions of attributes. */
  public static class Function extends com.appian.data.client.api.query.Query.Function {
    Function(com.cognitect.transit.Keyword name, List<Object> args) {
      super(name, args);
    }

    public static Function count(Object property) {
      return new Function(COUNT, List.of(attr(property)));
    }
  }

  public static class Projection extends com.appian.data.client.api.query.Query.Projection {
    Projection(Object property) {
      super(property);
    }

    public static Projection target(Object property) {
      return new Projection(attr(property));
    }
  }

  public static class Groups extends com.appian.data.client.api.query.Query.Groups {
    Groups(boolean all) {
      super(all);
    }

    public static Groups all() {
      return new Groups(true);
    }
  }

  /** Options of one query of a multi-query request. */
  public static final class Options extends HashMap<String, Object> {
    public static Options of() {
      return new Options();
    }
  }

  /** A join from the current entity to other entities. */
  public abstract static class Join extends com.appian.data.client.api.query.Query.Join {
    Join() {
      super(null, null, null, null);
    }

    @Override
    public MemoryStore.Table table(MemoryStore.Ctx ctx) {
      return null;
    }
  }

  /** Joins entities whose target attribute equals the source attribute of the current entity. */
  public static final class NonFkJoin extends Join {
    private final Object sourceAttr;
    private final Object targetAttr;
    private Object view;

    private NonFkJoin(Object sourceAttr, Object targetAttr) {
      this.sourceAttr = sourceAttr;
      this.targetAttr = targetAttr;
    }

    public static NonFkJoin of(Object sourceAttr, Object targetAttr) {
      return new NonFkJoin(sourceAttr, targetAttr);
    }

    /** Only joins entities of this view. */
    public NonFkJoin forceView(Object view) {
      this.view = view;
      return this;
    }

    @Override
    public List<Map<String, Object>> rows(MemoryStore.Ctx ctx) {
      Object v = ctx.row().get(MemoryStore.attrKey(ctx.tx(), sourceAttr));
      String target = MemoryStore.attrKey(ctx.tx(), targetAttr);
      List<Map<String, Object>> out = new ArrayList<>();
      if (v != null) {
        for (Map<String, Object> e : MemoryStore.searchSpace(ctx.tx(), view == null ? targetAttr : view)) {
          if (MemoryStore.same(v, e.get(target))) {
            out.add(e);
          }
        }
      }
      return out;
    }
  }

  /** A join whose joined entities must also pass a filter. */
  public static final class FilteredJoin extends Join {
    private final Join join;
    private final com.appian.data.client.api.query.Query.Filter filter;

    private FilteredJoin(Join join, com.appian.data.client.api.query.Query.Filter filter) {
      this.join = join;
      this.filter = filter;
    }

    public static FilteredJoin of(Join join, com.appian.data.client.api.query.Query.Filter filter) {
      return new FilteredJoin(join, filter);
    }

    @Override
    public List<Map<String, Object>> rows(MemoryStore.Ctx ctx) {
      List<Map<String, Object>> out = new ArrayList<>();
      for (Map<String, Object> e : join.rows(ctx)) {
        if (filter == null || MemoryStore.bool(filter.eval(MemoryStore.ctxOf(ctx, e)))) {
          out.add(e);
        }
      }
      return out;
    }
  }

  /** Joins one after the other, each from the entities the previous one reached. */
  public static final class JoinPath extends Join {
    private final List<Join> joins = new ArrayList<>();

    public static JoinPath of(Join... joins) {
      JoinPath path = new JoinPath();
      path.joins.addAll(Arrays.asList(joins));
      return path;
    }

    public JoinPath add(Join join) {
      joins.add(join);
      return this;
    }

    @Override
    public List<Map<String, Object>> rows(MemoryStore.Ctx ctx) {
      List<Map<String, Object>> current = List.of(ctx.row());
      for (Join join : joins) {
        Map<Object, Map<String, Object>> next = new LinkedHashMap<>();
        for (Map<String, Object> e : current) {
          join.rows(MemoryStore.ctxOf(ctx, e)).forEach(r -> next.put(r.get("id"), r));
        }
        current = new ArrayList<>(next.values());
      }
      return current;
    }
  }

  /** An attribute of the joined entities: the list of its values. */
  public static class RelatedProp extends com.appian.data.client.api.query.Query.RelatedProp {
    RelatedProp(Join join, Object property) {
      super(join, attr(property));
    }

    public static RelatedProp of(Join join, Object property) {
      return new RelatedProp(join, property);
    }
  }
}
