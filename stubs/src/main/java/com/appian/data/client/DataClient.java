// Replacement for the data service client.
package com.appian.data.client;

import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.write.TxData;
import com.appian.data.client.api.write.WriteResult;
import io.reactivex.Observable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reads and writes the in-memory store. Table writes go
 * as TxData, legacy entity writes as lists of rows, functions and definitions; a "branchId" option
 * stages a write in a branch until it is merged, a "writeReservation" option must name a held
 * reservation. Queries run on the committed state.
 */
public class DataClient implements QueryOnlyDataClient {
  /** The catalog of tables, with a row per table: namespace and name. */
  public static final TableRef ADS_TABLE = TableRef.of(com.appian.data.client.api.query.Query.SYSTEM_NAMESPACE, "table");
  public static final ColumnRef ADS_TABLE_NAMESPACE = ColumnRef.of("namespace");
  public static final ColumnRef ADS_TABLE_NAME = ColumnRef.of("name");
  /** The catalog of namespaces, with a row per namespace: name and version. */
  public static final TableRef ADS_NAMESPACE = TableRef.of(com.appian.data.client.api.query.Query.SYSTEM_NAMESPACE, "namespace");
  public static final ColumnRef ADS_NAMESPACE_NAME = ColumnRef.of("name");
  public static final ColumnRef ADS_NAMESPACE_VERSION = ColumnRef.of("version");

  private static final ThreadLocal<long[]> GROUPS = ThreadLocal.withInitial(() -> new long[0]);
  private final MemoryStore store;
  private final long maxRows = Long.getLong("ads.maxRows", Long.MAX_VALUE);

  public DataClient(MemoryStore store) {
    this.store = store;
  }

  /** A query of a table, run by execute or streamed in chunks. */
  public final class QueryRequest {
    private final com.appian.data.client.api.query.Query query;

    QueryRequest(com.appian.data.client.api.query.Query query) {
      this.query = query;
    }

    /** Request options (response size limits); the in-memory service needs none of them. */
    public QueryRequest withOptions(Map<String, ?> options) {
      return this;
    }

    public List<Map<String, Object>> execute() {
      return store.read(query::run);
    }

    /** Gives the rows to the consumer in chunks of up to 1000, then completes it. */
    public void stream(StreamConsumer consumer) {
      List<Map<String, Object>> rows = execute();
      for (int i = 0; i < rows.size(); i += 1000) {
        consumer.consume(rows.subList(i, Math.min(rows.size(), i + 1000)));
      }
      consumer.onComplete(Map.of("count", (long) rows.size()));
    }
  }

  public QueryRequest query(com.appian.data.client.api.query.Query query) {
    return new QueryRequest(query);
  }

  @Override
  public List<Map<String, Object>> query(Query query) {
    return store.read(query::run);
  }

  @Override
  public List<Map<String, Object>> query(Query query, Map<String, ?> options) {
    return query(query);
  }

  /** Runs several named legacy queries; the result maps each name to its rows. */
  public Map<String, Object> query(Map<String, ?> queries, Map<String, ?> options) {
    Map<String, Object> out = new LinkedHashMap<>();
    queries.forEach((name, q) -> out.put(name, q instanceof Query ? query((Query) q)
        : query((com.appian.data.client.api.query.Query) q).execute()));
    return out;
  }

  /** One page of a legacy query: as many rows as its limit, from its cursor. */
  public PagingQueryResult pagingQuery(Query query, Map<String, ?> options) {
    int offset = query.getOffset();
    int limit = query.getLimit() < 0 ? Integer.MAX_VALUE : query.getLimit();
    List<Map<String, Object>> all = store.read(query::runAll);
    List<Map<String, Object>> page = new ArrayList<>(all.subList(Math.min(offset, all.size()),
        (int) Math.min(all.size(), (long) offset + limit)));
    int last = all.isEmpty() ? 0 : ((all.size() - 1) / limit) * limit;
    return new PagingQueryResult(page, new PagingQueryResult.PageInfo(String.valueOf(offset),
        String.valueOf(offset + limit), String.valueOf(last)));
  }

  public Observable<Map<String, Object>> streamingQuery(Query query, Map<String, ?> options) {
    return Observable.defer(() -> Observable.fromIterable(query(query)));
  }

  public WriteResult write(TxData data) {
    return write(data, Map.of());
  }

  public WriteResult write(TxData data, Map<String, ?> options) {
    return new WriteResult(store.write(data.getOps(), options));
  }

  /** A legacy write: rows, functions, attribute and view definitions, or lists of them. */
  public TxResult write(Object data) {
    return write(data, Map.of());
  }

  public TxResult write(Object data, Map<String, ?> options) {
    List<MemoryStore.Op> ops = new ArrayList<>();
    (data instanceof Collection ? (Collection<?>) data : List.of(data)).forEach(item -> ops.add(new MemoryStore.Op() {
      @Override
      public void apply(MemoryStore.Tx tx) {
        MemoryStore.applyLegacy(tx, item);
      }

      @Override
      public String toString() {
        return String.valueOf(item);
      }
    }));
    return new TxResult(store.write(ops, options));
  }

  public long createBranch() {
    return Long.parseLong(store.openBranch());
  }

  public String openBranch(Reservation reservation) {
    return store.openBranch();
  }

  public TxResult mergeBranch(long branchId) {
    return new TxResult(store.mergeBranch(String.valueOf(branchId)));
  }

  public TxResult mergeBranch(String branchId, Reservation reservation) {
    return new TxResult(store.mergeBranch(branchId));
  }

  public void closeBranch(long branchId) {
    store.closeBranch(String.valueOf(branchId));
  }

  public void closeBranch(String branchId, Reservation reservation) {
    store.closeBranch(branchId);
  }

  public Reservation claimWriteReservation() {
    return store.claimReservation();
  }

  /** Whether the store has room for this many more rows. */
  public ShouldLoadResult shouldLoad(TableRef table, int rows) {
    long used = store.tableCatalog().stream().mapToLong(r -> (Long) r.get("rowCount")).sum();
    long free = Math.max(0, maxRows - used);
    return new ShouldLoadResult(rows <= free, free);
  }

  /** Runs the callable with the groups added to the current thread's groups. */
  public <T> T runWithAdditionalGroups(long[] groups, Callable<T> callable) {
    long[] previous = GROUPS.get();
    long[] all = java.util.Arrays.copyOf(previous, previous.length + groups.length);
    System.arraycopy(groups, 0, all, previous.length, groups.length);
    GROUPS.set(all);
    try {
      return callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    } finally {
      GROUPS.set(previous);
    }
  }

  /** The groups added for the current thread. */
  public static long[] additionalGroups() {
    return GROUPS.get().clone();
  }
}
