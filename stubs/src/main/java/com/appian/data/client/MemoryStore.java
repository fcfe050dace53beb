// Replacement for the data service client.
package com.appian.data.client;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.Type;
import com.appian.data.client.api.write.Column;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The in-memory store behind the client. It holds the namespaces, the tables (rows keyed by
 * primary key, with an index per unique column) and the legacy entities (maps of attribute to
 * value, keyed by entity id). A write applies its operations in place and logs their undo, so a
 * failing operation rolls the whole write back. Branches stage writes and apply them together on
 * merge, failing when rows they touch changed since the branch was opened. Write reservations
 * are counted here.
 */
public final class MemoryStore {
  public static final String TABLE_NOT_FOUND = "APNX-3-1000-03D";
  public static final String PK_NOT_FOUND = "APNX-3-1000-046";
  public static final String BRANCH_TIMEOUT = "APNX-3-1000-06A";
  public static final String DUPLICATE_KEY = "APNX-3-5000-005";
  public static final String NOT_NULL = "APNX-3-5000-003";
  public static final String SIZE_EXCEEDED = "APNX-3-5000-002";
  public static final String INVALID_COLUMN = "APNX-3-1100-024";
  public static final String INVALID_TARGET = "APNX-3-1100-022";
  public static final String INVALID_JOIN_TARGET = "APNX-3-1000-016";
  public static final String TABLE_EXISTS = "APNX-3-1000-03E";
  public static final String NO_BRANCH = "APNX-3-1000-06B";
  public static final String NO_RESERVATION = "APNX-3-0000-02C";
  public static final String MERGE_CONFLICT = "APNX-3-3000-007";
  public static final String NO_ENTITY = "APNX-3-1000-0D1";

  /** An expression of a query: a column, a function, a filter or a related property. */
  public interface Expr {
    Object eval(Ctx ctx);

    /** Whether this reduces the rows of a group (count, sum ...). */
    default boolean aggregate() {
      return false;
    }
  }

  /** One step of a write, applied to a transaction's view of the store. */
  public interface Op {
    void apply(Tx tx);
  }

  /** The row (and, in a grouped query, the rows of its group) an expression is evaluated on. */
  public static final class Ctx {
    final Tx tx;
    final Table table;
    final Map<String, Object> row;
    final List<Map<String, Object>> group;

    Ctx(Tx tx, Table table, Map<String, Object> row, List<Map<String, Object>> group) {
      this.tx = tx;
      this.table = table;
      this.row = row;
      this.group = group;
    }

    public Map<String, Object> row() {
      return row;
    }

    public Tx tx() {
      return tx;
    }
  }

  /** A table: its columns, keys, rows and an index of each unique column. */
  public static final class Table {
    final TableRef ref;
    final String pk;
    final Map<String, Column> columns;
    final List<String> unique;
    final Duration ttl;
    final long created = System.currentTimeMillis();
    Object policy;
    final LinkedHashMap<Object, Map<String, Object>> rows = new LinkedHashMap<>();
    final Map<String, Map<Object, Object>> uniqueIndex = new HashMap<>();

    Table(TableRef ref, String pk, Collection<Column> cols, Collection<String> unique, Duration ttl) {
      this.ref = ref;
      this.pk = pk;
      this.columns = new LinkedHashMap<>();
      cols.forEach(c -> columns.put(c.getName(), c));
      this.unique = List.copyOf(unique);
      this.unique.forEach(u -> uniqueIndex.put(u, new HashMap<>()));
      this.ttl = ttl;
    }

    /**
     * The filters of a query of this table: the given ones and, unless the caller runs with the
     * superuser group (-2), the table's security policy filter.
     */
    public List<Expr> withPolicy(List<Expr> filters) {
      boolean superUser = java.util.stream.LongStream.of(DataClient.additionalGroups()).anyMatch(g -> g == -2L);
      if (!(policy instanceof Expr) || superUser) {
        return filters;
      }
      List<Expr> all = new ArrayList<>(filters);
      all.add(c -> {
        try {
          return ((Expr) policy).eval(c);
        } catch (AdsException e) {
          throw new AdsSecurityPolicyException("APNX-3-1000-0B2", "security policy failed: " + e.getMessage(),
              params());
        }
      });
      return all;
    }

    boolean expired() {
      return ttl != null && System.currentTimeMillis() - created > ttl.toMillis();
    }

    Map<String, Object> params(Object... more) {
      Map<String, Object> p = new LinkedHashMap<>();
      p.put("table", ref.getName());
      p.put("namespace", ref.getNamespace());
      for (int i = 0; i + 1 < more.length; i += 2) {
        p.put((String) more[i], more[i + 1]);
      }
      return p;
    }
  }

  /**
   * A transaction: it changes the store in place and logs how to undo each change, so that a
   * failed write (or a branch's trial run) is rolled back.
   */
  public final class Tx {
    final Map<String, Table> tables = MemoryStore.this.tables;
    final Map<Long, Map<String, Object>> entities = MemoryStore.this.entities;
    private final List<Runnable> undo = new ArrayList<>();
    Map<Long, Long> resolvedIds = new LinkedHashMap<>();
    Map<Long, String> resolvedUuids = new LinkedHashMap<>();
    private long tempIds = Long.MIN_VALUE / 2;
    final Set<Object> touched = new LinkedHashSet<>();
    final long txId = nextId.incrementAndGet();

    /** Starts the temporary ids of one write, resolved as they were when it was staged. */
    void scope(Map<Long, Long> ids, Map<Long, String> uuids) {
      resolvedIds = new LinkedHashMap<>(ids);
      resolvedUuids = new LinkedHashMap<>(uuids);
      tempIds = Long.MIN_VALUE / 2;
    }

    /** A temporary id for an entity the service creates itself. */
    public long newTempId() {
      return tempIds++;
    }

    void rollback() {
      for (int i = undo.size() - 1; i >= 0; i--) {
        undo.get(i).run();
      }
      undo.clear();
    }

    private <K, V> void set(Map<K, V> map, K key, V value) {
      boolean had = map.containsKey(key);
      V old = value == null ? map.remove(key) : map.put(key, value);
      undo.add(() -> {
        if (had) {
          map.put(key, old);
        } else {
          map.remove(key);
        }
      });
    }

    /** The table, or an error with the table-not-found code. */
    public Table table(TableRef ref) {
      Table t = tableIfExists(ref);
      if (t == null) {
        throw new AdsUserInputException(TABLE_NOT_FOUND, "table does not exist: " + ref,
            Map.of("table", ref.getName(), "namespace", ref.getNamespace()));
      }
      return t;
    }

    public Table tableIfExists(TableRef ref) {
      Table t = tables.get(key(ref));
      return t == null || t.expired() ? null : t;
    }

    public void createNamespace(String name, String version) {
      set(namespaces, name, version);
    }

    public void createTable(TableRef ref, String pk, List<Column> cols, List<String> unique, Duration ttl,
        boolean replace) {
      if (!replace && tableIfExists(ref) != null) {
        throw new AdsUserInputException(TABLE_EXISTS, "table exists: " + ref, Map.of("table", ref.getName()));
      }
      if (!namespaces.containsKey(ref.getNamespace())) {
        set(namespaces, ref.getNamespace(), "1");
      }
      set(tables, key(ref), new Table(ref, pk, cols, unique, ttl));
      touched.add(key(ref));
    }

    public void dropTable(TableRef ref, boolean ifExists) {
      if (tableIfExists(ref) == null && !ifExists) {
        table(ref);
      }
      set(tables, key(ref), null);
      touched.add(key(ref));
    }

    public void renameTable(TableRef from, TableRef to) {
      Table t = table(from);
      Table moved = new Table(to, t.pk, t.columns.values(), t.unique, t.ttl);
      moved.rows.putAll(t.rows);
      moved.uniqueIndex.putAll(t.uniqueIndex);
      moved.policy = t.policy;
      set(tables, key(from), null);
      set(tables, key(to), moved);
      touched.add(key(from));
      touched.add(key(to));
    }

    public void setPolicy(TableRef ref, Object filter) {
      Table t = table(ref);
      Object old = t.policy;
      t.policy = filter;
      undo.add(() -> t.policy = old);
    }

    /** Writes one row. mode: insert, update, upsert. */
    public void put(TableRef ref, Map<String, ?> values, String mode) {
      Table t = table(ref);
      Map<String, Object> row = new LinkedHashMap<>();
      for (Map.Entry<String, ?> e : values.entrySet()) {
        Column c = t.columns.get(e.getKey());
        if (c == null && !t.columns.isEmpty()) {
          throw new AdsUserInputException(INVALID_COLUMN, "no column " + e.getKey(), t.params("column", e.getKey()));
        }
        row.put(e.getKey(), c == null ? e.getValue() : check(t, c, e.getValue()));
      }
      Object key = t.pk == null ? row.getOrDefault("id", nextId.incrementAndGet()) : row.get(t.pk);
      if (key == null) {
        throw new AdsConstraintException(NOT_NULL, "primary key missing", t.params("column", t.pk));
      }
      Map<String, Object> old = t.rows.get(key);
      if ("insert".equals(mode) && old != null) {
        throw new AdsConstraintException(DUPLICATE_KEY, "duplicate primary key",
            t.params("column", t.pk, "uniqueKey", t.pk, "ukValues", List.of(key)));
      }
      if ("update".equals(mode) && old == null) {
        throw new AdsUserInputException(PK_NOT_FOUND, "primary key does not exist",
            t.params("column", t.pk, "pkValues", List.of(key)));
      }
      Map<String, Object> merged = new LinkedHashMap<>();
      if (old != null) {
        merged.putAll(old);
      } else {
        t.columns.keySet().forEach(c -> merged.put(c, null));
      }
      merged.putAll(row);
      for (Column c : t.columns.values()) {
        if (!c.isNullable() && merged.get(c.getName()) == null) {
          throw new AdsConstraintException(NOT_NULL, "null in non-null column", t.params("column", c.getName()));
        }
      }
      unindex(t, key, old);
      for (String u : t.unique) {
        Object v = merged.get(u);
        Object holder = v == null ? null : t.uniqueIndex.get(u).get(v);
        if (holder != null && !holder.equals(key)) {
          throw new AdsConstraintException(DUPLICATE_KEY, "duplicate unique key",
              t.params("uniqueKey", u, "column", u, "ukValues", List.of(v)));
        }
        if (v != null) {
          set(t.uniqueIndex.get(u), v, key);
        }
      }
      set(t.rows, key, merged);
      touched.add(key(ref) + "#" + key);
    }

    private void unindex(Table t, Object key, Map<String, Object> row) {
      if (row != null) {
        t.unique.forEach(u -> {
          if (row.get(u) != null) {
            set(t.uniqueIndex.get(u), row.get(u), null);
          }
        });
      }
    }

    /** Deletes the rows whose columns match all the given values (none matching is no error). */
    public void delete(TableRef ref, Map<String, ?> match) {
      Table t = table(ref);
      List<Object> keys = new ArrayList<>();
      if (t.pk != null && match.size() == 1 && match.containsKey(t.pk)) {
        keys.add(match.get(t.pk));
      } else {
        t.rows.forEach((k, r) -> {
          if (match.entrySet().stream().allMatch(e -> same(r.get(e.getKey()), e.getValue()))) {
            keys.add(k);
          }
        });
      }
      for (Object k : keys) {
        Map<String, Object> old = t.rows.get(k);
        if (old != null) {
          unindex(t, k, old);
          set(t.rows, k, null);
          touched.add(key(ref) + "#" + k);
        }
      }
    }

    /** Replaces (or, with null, removes) a legacy entity. */
    public void putEntity(long id, Map<String, Object> entity) {
      set(entities, id, entity);
      touched.add("#e" + id);
    }

    /** Resolves a temporary (negative) id to a new entity id and uuid, once per transaction. */
    public long resolve(long tempId) {
      if (tempId >= 0) {
        return tempId;
      }
      return resolvedIds.computeIfAbsent(tempId, k -> {
        long id = nextId.incrementAndGet();
        resolvedUuids.putIfAbsent(k, UUID.randomUUID().toString());
        return id;
      });
    }

    public String uuidOf(long tempId) {
      resolve(tempId);
      return resolvedUuids.get(tempId);
    }

    public MemoryStore store() {
      return MemoryStore.this;
    }
  }

  private final Map<String, Table> tables = new LinkedHashMap<>();
  private final Map<String, String> namespaces = new LinkedHashMap<>();
  private final Map<Long, Map<String, Object>> entities = new LinkedHashMap<>();
  /** While branches are open: the sequence number of the last commit that changed each row. */
  private final Map<String, Long> versions = new HashMap<>();
  private long commitSeq;
  final AtomicLong nextId = new AtomicLong(1000);
  private final Map<String, Branch> branches = new HashMap<>();
  private final Set<Long> reservations = new LinkedHashSet<>();
  private final int maxReservations = Integer.getInteger("ads.maxReservations", 16);
  private final long branchTimeoutMillis = Long.getLong("ads.branchTimeoutMillis", 3_600_000L);
  private final long requestSizeLimit = Long.getLong("ads.requestSizeLimit", 64L << 20);

  /** A write staged in a branch, with the ids its temporary ids were given. */
  private record Staged(List<? extends Op> ops, Map<Long, Long> ids, Map<Long, String> uuids) {
  }

  private final class Branch {
    final List<Staged> writes = new ArrayList<>();
    final long openSeq = commitSeq;
    final long opened = System.currentTimeMillis();
  }

  static String key(TableRef ref) {
    return ref.getNamespace() + "/" + ref.getName();
  }

  /** Applies the operations atomically and returns the transaction's result map. */
  public synchronized Map<String, Object> write(List<? extends Op> ops, Map<String, ?> options) {
    Object reservation = options == null ? null : options.get("writeReservation");
    if (reservation instanceof Reservation && !reservations.contains(((Reservation) reservation).getId())) {
      throw new AdsUserInputException(NO_RESERVATION, "reservation is not held", Map.of());
    }
    checkSize(ops);
    Object branchId = options == null ? null : options.get("branchId");
    Tx tx = new Tx();
    if (branchId != null) {
      Branch b = branch(String.valueOf(branchId));
      try {
        replay(b, tx);
        tx.scope(Map.of(), Map.of());
        run(ops, tx);
        b.writes.add(new Staged(List.copyOf(ops), tx.resolvedIds, tx.resolvedUuids));
        return result(tx);
      } finally {
        tx.rollback();
      }
    }
    run(ops, tx);
    commit(tx);
    return result(tx);
  }

  private void checkSize(List<? extends Op> ops) {
    long size = 0;
    for (Op op : ops) {
      size += String.valueOf(op).length();
    }
    if (size > requestSizeLimit) {
      throw new AdsRequestTooLargeException(AdsRequestTooLargeException.TOO_LARGE, size, requestSizeLimit);
    }
  }

  private void replay(Branch b, Tx tx) {
    for (Staged w : b.writes) {
      tx.scope(w.ids(), w.uuids());
      run(w.ops(), tx);
    }
  }

  /** Applies the operations to the transaction, rolling all of it back when one fails. */
  private void run(List<? extends Op> ops, Tx tx) {
    try {
      for (Op op : ops) {
        if (op != null) {
          op.apply(tx);
        }
      }
    } catch (RuntimeException e) {
      tx.rollback();
      throw e;
    }
  }

  private void commit(Tx tx) {
    commitSeq++;
    if (branches.isEmpty()) {
      versions.clear();
    } else {
      tx.touched.forEach(k -> versions.put(String.valueOf(k), commitSeq));
    }
  }

  private static Map<String, Object> result(Tx tx) {
    List<Long> ids = new ArrayList<>(tx.resolvedIds.keySet());
    List<Long> resolved = new ArrayList<>(tx.resolvedIds.values());
    List<String> uuids = new ArrayList<>();
    ids.forEach(id -> uuids.add(tx.resolvedUuids.get(id)));
    ids.add(0, tx.txId);
    resolved.add(0, tx.txId);
    uuids.add(0, null);
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("txId", tx.txId);
    r.put("ids", ids);
    r.put("resolvedIds", resolved);
    r.put("resolvedUuids", uuids);
    return r;
  }

  /** Runs a read against the committed state. */
  public synchronized <T> T read(java.util.function.Function<Tx, T> reader) {
    return reader.apply(new Tx());
  }

  // ---- branches

  public synchronized String openBranch() {
    String id = String.valueOf(nextId.incrementAndGet());
    branches.put(id, new Branch());
    return id;
  }

  private Branch branch(String id) {
    Branch b = branches.get(id);
    if (b == null) {
      throw new AdsUserInputException(NO_BRANCH, "no such branch " + id, Map.of("branchId", id));
    }
    if (System.currentTimeMillis() - b.opened > branchTimeoutMillis) {
      branches.remove(id);
      throw new AdsUserInputException(BRANCH_TIMEOUT, "branch timed out " + id, Map.of("branchId", id));
    }
    return b;
  }

  /** Applies a branch's staged writes atomically; rows changed on the store since are a conflict. */
  public synchronized Map<String, Object> mergeBranch(String id) {
    Branch b = branch(id);
    branches.remove(id);
    Tx tx = new Tx();
    replay(b, tx);
    ArrayList<String> conflicts = new ArrayList<>();
    tx.touched.forEach(k -> {
      if (versions.getOrDefault(String.valueOf(k), 0L) > b.openSeq) {
        conflicts.add(String.valueOf(k));
      }
    });
    if (!conflicts.isEmpty()) {
      tx.rollback();
      throw new AdsMergeConflictException(MERGE_CONFLICT, "rows changed since the branch was opened",
          Map.of("entityIds", conflicts));
    }
    commit(tx);
    return result(tx);
  }

  public synchronized void closeBranch(String id) {
    branches.remove(id);
  }

  // ---- reservations

  public synchronized Reservation claimReservation() {
    if (reservations.size() >= maxReservations) {
      throw new AdsException(NO_RESERVATION, "no write reservation free", Map.of("limit", maxReservations));
    }
    long id = nextId.incrementAndGet();
    reservations.add(id);
    return new Reservation(id, this);
  }

  synchronized void release(long id) {
    reservations.remove(id);
  }

  // ---- catalog

  /** Rows of the catalog of tables: namespace and name of every table. */
  public synchronized List<Map<String, Object>> tableCatalog() {
    List<Map<String, Object>> rows = new ArrayList<>();
    tables.values().stream().filter(t -> !t.expired()).forEach(t -> {
      Map<String, Object> r = new LinkedHashMap<>();
      r.put("namespace", t.ref.getNamespace());
      r.put("name", t.ref.getName());
      r.put("rowCount", (long) t.rows.size());
      rows.add(r);
    });
    return rows;
  }

  public synchronized List<Map<String, Object>> namespaceCatalog() {
    List<Map<String, Object>> rows = new ArrayList<>();
    namespaces.forEach((n, v) -> rows.add(new LinkedHashMap<>(Map.of("name", n, "version", v))));
    return rows;
  }

  // ---- values

  static Object check(Table t, Column c, Object v) {
    if (v == null) {
      return null;
    }
    Type type = c.getType();
    if (type != null && !type.accepts(v)) {
      throw new AdsConstraintException("APNX-3-5000-008", "value does not fit " + type,
          t.params("column", c.getName(), "type", type.name()));
    }
    if (v instanceof String && c.getSize() > 0 && ((String) v).length() > c.getSize()) {
      throw new AdsConstraintException(SIZE_EXCEEDED, "value too long",
          t.params("column", c.getName(), "limit", c.getSize()));
    }
    return v;
  }

  /** The name a column or attribute reference stands for. */
  public static String refName(Object ref) {
    if (ref == null || ref instanceof String) {
      return (String) ref;
    }
    if (ref instanceof Number) {
      return ref.toString();
    }
    try {
      RecordComponent[] rc = ref.getClass().getRecordComponents();
      if (rc != null && rc.length == 1) {
        return String.valueOf(rc[0].getAccessor().invoke(ref));
      }
      for (String m : new String[] {"getName", "getUuid", "getId", "getValue", "getRef", "uuid", "name", "id"}) {
        try {
          Method method = ref.getClass().getMethod(m);
          Object v = method.invoke(ref);
          if (v != null) {
            return v.toString();
          }
        } catch (NoSuchMethodException ignored) {
          // try the next accessor name
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot read reference " + ref, e);
    }
    return ref.toString();
  }

  /** Evaluates an expression, or returns a literal as it is. */
  public static Object value(Object o, Ctx c) {
    return o instanceof Expr ? ((Expr) o).eval(c) : o;
  }

  /** Evaluates a property: an expression, or a column named by a string or reference. */
  public static Object prop(Object p, Ctx c) {
    if (p instanceof Expr) {
      return ((Expr) p).eval(c);
    }
    String name = refName(p);
    if (c.row.containsKey(name)) {
      return c.row.get(name);
    }
    if (c.table != null && !c.table.columns.isEmpty() && !c.table.columns.containsKey(name)
        && !name.equals(c.table.pk)) {
      throw new AdsUserInputException(INVALID_COLUMN, "no column " + name, c.table.params("column", name));
    }
    return null;
  }

  public static boolean same(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return compare(a, b) == 0;
    }
    if (a instanceof Boolean && b instanceof Number || a instanceof Number && b instanceof Boolean) {
      return bool(a) == bool(b);
    }
    return Objects.equals(a, b);
  }

  public static boolean bool(Object o) {
    return o instanceof Boolean ? (Boolean) o : o instanceof Number && ((Number) o).intValue() != 0;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    if (a instanceof Number && b instanceof Number) {
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
    }
    if (a instanceof Date && b instanceof Date) {
      return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
    }
    if (a instanceof Comparable && a.getClass().isInstance(b)) {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareTo(b.toString());
  }

  /** Applies a comparison operator of a filter. */
  public static boolean test(String op, Object left, Object right) {
    if (left instanceof Collection && !op.endsWith("in") && !"contains".equals(op)) {
      if (op.equals("<>") || op.equals("!=")) {
        return ((Collection<?>) left).stream().noneMatch(l -> same(l, right));
      }
      return ((Collection<?>) left).stream().anyMatch(l -> test(op, l, right));
    }
    switch (op) {
      case "=": case "==": case "eq": return same(left, right);
      case "<>": case "!=": case "ne": return !same(left, right);
      case "<": case "lt": return left != null && right != null && compare(left, right) < 0;
      case "<=": case "lte": return left != null && right != null && compare(left, right) <= 0;
      case ">": case "gt": return left != null && right != null && compare(left, right) > 0;
      case ">=": case "gte": return left != null && right != null && compare(left, right) >= 0;
      case "in": return right instanceof Collection && ((Collection<?>) right).stream().anyMatch(r -> same(left, r));
      case "not in": return !(right instanceof Collection && ((Collection<?>) right).stream().anyMatch(r -> same(left, r)));
      case "startsWith": case "starts with": return left != null && right != null
          && left.toString().toLowerCase().startsWith(right.toString().toLowerCase());
      case "endsWith": case "ends with": return left != null && right != null
          && left.toString().toLowerCase().endsWith(right.toString().toLowerCase());
      case "contains": case "includes": return left instanceof Collection
          ? ((Collection<?>) left).stream().anyMatch(l -> same(l, right))
          : left != null && right != null && left.toString().toLowerCase().contains(right.toString().toLowerCase());
      case "not contains": return !test("contains", left, right);
      case "isNull": case "is null": return left == null || "".equals(left);
      case "isNotNull": case "not null": return left != null && !"".equals(left);
      case "between": {
        List<?> r = new ArrayList<>((Collection<?>) right);
        return left != null && compare(left, r.get(0)) >= 0 && compare(left, r.get(1)) <= 0;
      }
      default: throw new AdsUserInputException("APNX-3-1100-030", "unknown operator " + op, Map.of("operator", op));
    }
  }

  /** Runs rows through filters, projections (over all rows as one group, if grouped) and paging. */
  public static List<Map<String, Object>> select(Tx tx, Table table, Collection<Map<String, Object>> source,
      List<Expr> filters, Map<String, Object> projections, boolean groupAll, int offset, int limit) {
    List<Map<String, Object>> matched = new ArrayList<>();
    for (Map<String, Object> row : source) {
      Ctx c = new Ctx(tx, table, row, null);
      if (filters.stream().allMatch(f -> bool(f.eval(c)))) {
        matched.add(row);
      }
    }
    List<Map<String, Object>> out = new ArrayList<>();
    if (groupAll) {
      out.add(project(new Ctx(tx, table, matched.isEmpty() ? Map.of() : matched.get(0), matched), projections));
    } else {
      matched.forEach(row -> out.add(project(new Ctx(tx, table, row, null), projections)));
    }
    int from = Math.min(Math.max(offset, 0), out.size());
    int to = limit < 0 ? out.size() : Math.min(out.size(), from + limit);
    return new ArrayList<>(out.subList(from, to));
  }

  private static Map<String, Object> project(Ctx c, Map<String, Object> projections) {
    Map<String, Object> r = new LinkedHashMap<>();
    if (projections.isEmpty()) {
      r.putAll(c.row);
      return r;
    }
    projections.forEach((alias, p) -> r.put(alias, prop(p, c)));
    return r;
  }

  /** The context of another row of the same transaction. */
  public static Ctx ctxOf(Ctx c, Map<String, Object> row) {
    return new Ctx(c.tx, null, row, null);
  }

  /** Evaluates a named function of a query on evaluated or unevaluated arguments. */
  public static Object call(String name, List<Object> args, Ctx c) {
    switch (name) {
      case "count": case "sum": case "min": case "max": case "avg": case "distinct":
        return aggregate(name, collect(args.get(0), c));
      case "flatten": {
        List<Object> flat = new ArrayList<>();
        flattenInto(value(args.get(0), c), flat);
        return flat;
      }
      case "coalesce":
        for (Object a : args) {
          Object v = value(a, c);
          if (v != null && !"".equals(v)) {
            return v;
          }
        }
        return null;
      case "concat": {
        StringBuilder sb = new StringBuilder();
        args.forEach(a -> {
          Object v = value(a, c);
          sb.append(v == null ? "" : v);
        });
        return sb.toString();
      }
      case "add": case "diff": case "subtract": case "mult": case "multiply": case "div": case "divide":
        return arithmetic(name, value(args.get(0), c), value(args.get(1), c));
      case "year": case "month": case "day": case "hour": case "minute": {
        Object v = value(args.get(0), c);
        if (!(v instanceof Date)) {
          return null;
        }
        java.time.LocalDateTime t = java.time.LocalDateTime.ofInstant(((Date) v).toInstant(), java.time.ZoneOffset.UTC);
        return (long) (name.equals("year") ? t.getYear() : name.equals("month") ? t.getMonthValue()
            : name.equals("day") ? t.getDayOfMonth() : name.equals("hour") ? t.getHour() : t.getMinute());
      }
      case "datesub": {
        java.util.concurrent.TimeUnit unit = (java.util.concurrent.TimeUnit) args.get(0);
        Object a = value(args.get(1), c);
        Object b = value(args.get(2), c);
        if (!(a instanceof Date) || !(b instanceof Date)) {
          return null;
        }
        return unit.convert(((Date) a).getTime() - ((Date) b).getTime(), java.util.concurrent.TimeUnit.MILLISECONDS);
      }
      case "case": {
        for (int i = 0; i + 1 < args.size(); i += 2) {
          if (bool(value(args.get(i), c))) {
            return value(args.get(i + 1), c);
          }
        }
        return args.size() % 2 == 1 ? value(args.get(args.size() - 1), c) : null;
      }
      default:
        throw new AdsUserInputException("APNX-3-1100-031", "unknown function " + name, Map.of("function", name));
    }
  }

  /** The values an aggregate runs over: the expression on every row of the group, or a list. */
  private static List<Object> collect(Object arg, Ctx c) {
    List<Object> values = new ArrayList<>();
    Consumer<Object> add = v -> flattenInto(v, values);
    boolean nested = arg instanceof Expr && ((Expr) arg).aggregate();
    if (c.group != null && !nested) {
      c.group.forEach(r -> add.accept(value(arg, new Ctx(c.tx, c.table, r, null))));
    } else {
      Object v = value(arg, c);
      if (v instanceof Collection) {
        add.accept(v);
      } else if (v != null) {
        values.add(v);
      }
    }
    return values;
  }

  public static boolean isAggregate(String function) {
    return Set.of("count", "sum", "min", "max", "avg", "distinct").contains(function);
  }

  private static void flattenInto(Object v, List<Object> out) {
    if (v instanceof Collection) {
      ((Collection<?>) v).forEach(x -> flattenInto(x, out));
    } else if (v != null) {
      out.add(v);
    }
  }

  private static Object aggregate(String name, List<Object> values) {
    switch (name) {
      case "count": return (long) values.size();
      case "distinct": return new ArrayList<>(new LinkedHashSet<>(values));
      case "min": return values.stream().min(MemoryStore::compare).orElse(null);
      case "max": return values.stream().max(MemoryStore::compare).orElse(null);
      default: {
        if (values.isEmpty()) {
          return null;
        }
        BigDecimal sum = BigDecimal.ZERO;
        boolean integral = true;
        for (Object v : values) {
          integral &= v instanceof Integer || v instanceof Long;
          sum = sum.add(new BigDecimal(v.toString()));
        }
        if (name.equals("avg")) {
          return sum.doubleValue() / values.size();
        }
        return integral ? (Object) sum.longValue() : (Object) sum.doubleValue();
      }
    }
  }

  private static Object arithmetic(String name, Object a, Object b) {
    if (a == null || b == null) {
      return null;
    }
    BigDecimal x = new BigDecimal(a.toString());
    BigDecimal y = new BigDecimal(b.toString());
    boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
    BigDecimal r;
    switch (name) {
      case "add": r = x.add(y); break;
      case "diff": case "subtract": r = x.subtract(y); break;
      case "mult": case "multiply": r = x.multiply(y); break;
      default:
        if (y.signum() == 0) {
          return null;
        }
        return x.doubleValue() / y.doubleValue();
    }
    return integral ? (Object) r.longValue() : (Object) r.doubleValue();
  }

  /** Rows of a related table whose target column equals the source row's source column. */
  public static List<Map<String, Object>> related(Ctx c, Object sourceCol, Object targetCol, TableRef target,
      Expr filter) {
    Object v = prop(sourceCol, c);
    Table t = c.tx.tableIfExists(target);
    if (t == null) {
      throw new AdsUserInputException(INVALID_JOIN_TARGET, "join target does not exist: " + target,
          Map.of("table", target.getName()));
    }
    List<Map<String, Object>> out = new ArrayList<>();
    if (v == null) {
      return out;
    }
    String tc = refName(targetCol);
    for (Map<String, Object> r : t.rows.values()) {
      if (same(v, r.get(tc)) && (filter == null || bool(filter.eval(new Ctx(c.tx, t, r, null))))) {
        out.add(r);
      }
    }
    return out;
  }

  /** Evaluates a property on each of some rows. */
  public static List<Object> onRows(Ctx c, Table t, List<Map<String, Object>> rows, Object property) {
    List<Object> out = new ArrayList<>();
    rows.forEach(r -> out.add(prop(property, new Ctx(c.tx, t, r, null))));
    return out;
  }

  public static Collection<Map<String, Object>> rowsOf(Table t) {
    return t.rows.values();
  }

  // ---- legacy attribute/entity model: entities are maps of attribute key to value, with "id",
  // "uuid" and "_kind" (Attribute, View, JoinIndex or Entity).

  /** The key of an attribute reference: its uuid, name, or the uuid of the attribute with that id. */
  public static String attrKey(Tx tx, Object ref) {
    String name = refName(ref);
    if (name != null && name.matches("-?\\d+")) {
      long id = Long.parseLong(name);
      Map<String, Object> attr = tx.entities.get(id < 0 ? tx.resolvedIds.getOrDefault(id, id) : id);
      if (attr != null && "Attribute".equals(attr.get("_kind"))) {
        return (String) attr.get("uuid");
      }
    }
    return name;
  }

  /** The entities of a search space: a kind, a view (by uuid or name), or an attribute key. */
  public static List<Map<String, Object>> searchSpace(Tx tx, Object space) {
    String name = refName(space);
    List<Map<String, Object>> out = new ArrayList<>();
    if (Set.of("Attribute", "View", "JoinIndex").contains(name)) {
      tx.entities.values().stream().filter(e -> name.equals(e.get("_kind"))).forEach(out::add);
      return out;
    }
    Map<String, Object> view = tx.entities.values().stream()
        .filter(e -> "View".equals(e.get("_kind")) && (name.equals(e.get("uuid")) || name.equals(e.get("viewName"))))
        .findFirst().orElse(null);
    if (view != null) {
      List<String> attrs = new ArrayList<>();
      ((Collection<?>) view.getOrDefault("viewAttrs", List.of())).forEach(a -> attrs.add(attrKey(tx, a)));
      Object filter = view.get("viewFilter");
      for (Map<String, Object> e : tx.entities.values()) {
        if ("Entity".equals(e.get("_kind")) && attrs.stream().anyMatch(e::containsKey)
            && (!(filter instanceof Expr) || bool(((Expr) filter).eval(new Ctx(tx, null, e, null))))) {
          out.add(e);
        }
      }
      return out;
    }
    String key = attrKey(tx, space);
    tx.entities.values().stream().filter(e -> e.get(key) != null).forEach(out::add);
    return out;
  }

  /** Applies one item of a legacy write: rows, functions, attribute and view definitions. */
  @SuppressWarnings("unchecked")
  public static void applyLegacy(Tx tx, Object item) {
    if (item instanceof Op) {
      ((Op) item).apply(tx);
    } else if (item instanceof com.appian.data.client.api.write.TxData) {
      ((com.appian.data.client.api.write.TxData) item).getOps().forEach(op -> op.apply(tx));
    } else if (item instanceof List && !((List<?>) item).isEmpty() && ((List<?>) item).get(0) instanceof String) {
      List<?> fn = (List<?>) item;
      legacyFunction(tx, (String) fn.get(0), fn.size() > 1 ? (Map<String, Object>) fn.get(1) : Map.of());
    } else if (item instanceof Collection) {
      ((Collection<?>) item).forEach(i -> applyLegacy(tx, i));
    } else if (item instanceof Map) {
      Map<String, Object> def = (Map<String, Object>) item;
      Object id = def.get("id");
      String kind = def.containsKey("viewAttrs") || def.containsKey("viewName") ? "View"
          : def.containsKey("attrType") ? "Attribute" : "Entity";
      Map<String, Object> target;
      if (id instanceof Map) {
        target = entityBy(tx, "uuid", ((Map<?, ?>) id).get("uuid"), true, kind);
      } else if (id instanceof Number) {
        if (def.get("uuid") != null && ((Number) id).longValue() < 0 && !tx.resolvedIds.containsKey(((Number) id).longValue())) {
          tx.resolvedUuids.put(((Number) id).longValue(), (String) def.get("uuid"));
        }
        target = entity(tx, ((Number) id).longValue(), kind);
      } else {
        target = def.get("uuid") != null ? entityBy(tx, "uuid", def.get("uuid"), false, kind)
            : entity(tx, tx.newTempId(), kind);
      }
      def.forEach((k, v) -> {
        if (k.equals("viewAttrs")) {
          List<String> attrs = new ArrayList<>();
          ((Collection<?>) v).forEach(ref -> attrs.add(attrKey(tx, ref)));
          target.put(k, attrs);
        } else if (!k.equals("id")) {
          target.put(k, v);
        }
      });
    } else {
      throw new AdsUserInputException("APNX-3-1000-001", "cannot write " + item, Map.of());
    }
  }

  /** The entity with this (possibly temporary) id, created when it does not exist. */
  public static Map<String, Object> entity(Tx tx, long id, String kind) {
    long real = tx.resolve(id);
    Map<String, Object> e = tx.entities.get(real);
    e = e == null ? new LinkedHashMap<>() : new LinkedHashMap<>(e);
    e.putIfAbsent("_kind", kind);
    e.put("id", real);
    e.putIfAbsent("uuid", id < 0 ? tx.uuidOf(id) : UUID.randomUUID().toString());
    tx.putEntity(real, e);
    return e;
  }

  /** The entity whose attribute has the value; created with it unless it must exist. */
  public static Map<String, Object> entityBy(Tx tx, String attr, Object value, boolean mustExist, String kind) {
    for (Map<String, Object> e : tx.entities.values()) {
      if (same(value, e.get(attr))) {
        return entity(tx, (Long) e.get("id"), kind);
      }
    }
    if (mustExist) {
      throw new AdsUserInputException(NO_ENTITY, "no entity with " + attr + " " + value, Map.of(attr, String.valueOf(value)));
    }
    Map<String, Object> e = entity(tx, tx.newTempId(), kind);
    e.put(attr, value);
    return e;
  }

  /** Deletes entities by id, or an attribute by uuid with all its values. */
  public static void deleteEntities(Tx tx, Collection<?> refs) {
    for (Object ref : refs) {
      if (ref instanceof Number) {
        tx.putEntity(((Number) ref).longValue(), null);
        continue;
      }
      String key = attrKey(tx, ref);
      for (Map.Entry<Long, Map<String, Object>> e : new ArrayList<>(tx.entities.entrySet())) {
        Map<String, Object> copy = new LinkedHashMap<>(e.getValue());
        boolean had = copy.remove(key) != null;
        boolean empty = "Entity".equals(copy.get("_kind")) && copy.size() <= 3;
        if (key.equals(copy.get("uuid")) || had && empty) {
          tx.putEntity(e.getKey(), null);
        } else if (had) {
          tx.putEntity(e.getKey(), copy);
        }
      }
    }
  }

  /** The named legacy functions: join indices, uniqueness constraints, deletes. */
  public static void legacyFunction(Tx tx, String name, Map<String, ?> params) {
    Object attrs = params.get("attrs");
    List<Object> list = attrs instanceof Object[] ? List.of((Object[]) attrs)
        : attrs instanceof Collection ? new ArrayList<>((Collection<?>) attrs) : attrs == null ? List.of() : List.of(attrs);
    switch (name) {
      case "createJoinIndex": {
        Map<String, Object> e = entity(tx, tx.newTempId(), "JoinIndex");
        e.put("joinIdxAttrLeft", list.get(0));
        e.put("joinIdxAttrRight", list.get(1));
        break;
      }
      case "removeJoinIndex":
        new ArrayList<>(tx.entities.values()).stream().filter(e -> "JoinIndex".equals(e.get("_kind"))
            && same(list.get(0), e.get("joinIdxAttrLeft")) && same(list.get(1), e.get("joinIdxAttrRight")))
            .forEach(e -> tx.putEntity((Long) e.get("id"), null));
        break;
      case "addUniquenessConstraint":
        list.forEach(a -> entity(tx, Long.parseLong(refName(a)), "Attribute").put("attrUnique", true));
        break;
      case "delete":
        deleteEntities(tx, list);
        break;
      default:
        throw new AdsUserInputException("APNX-3-1000-002", "unknown function " + name, Map.of("function", name));
    }
  }
}
