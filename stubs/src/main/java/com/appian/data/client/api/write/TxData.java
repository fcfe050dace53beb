// Replacement for the data service client.
package com.appian.data.client.api.write;

import com.appian.data.client.MemoryStore;
import com.appian.data.client.api.TableRef;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The writes of one transaction, in order: create, drop
 * and rename tables, insert, update, upsert and delete rows. Several TxData add up to one.
 */
public final class TxData {
  private final List<MemoryStore.Op> ops;

  private TxData(List<MemoryStore.Op> ops) {
    this.ops = List.copyOf(ops);
  }

  private static TxData op(String text, MemoryStore.Op op) {
    return new TxData(List.of(new MemoryStore.Op() {
      @Override
      public void apply(MemoryStore.Tx tx) {
        op.apply(tx);
      }

      @Override
      public String toString() {
        return text;
      }
    }));
  }

  public static TxData insert(TableRef table, List<? extends Map<String, ?>> rows) {
    return rows(table, rows, "insert");
  }

  public static TxData update(TableRef table, Map<String, ?> row) {
    return rows(table, List.of(row), "update");
  }

  public static TxData upsert(TableRef table, Map<String, ?> row) {
    return rows(table, List.of(row), "upsert");
  }

  public static TxData upsert(TableRef table, List<? extends Map<String, ?>> rows) {
    return rows(table, rows, "upsert");
  }

  /** Deletes the rows matching all values of the map (the primary key, usually). */
  public static TxData delete(TableRef table, Map<String, ?> match) {
    return delete(table, List.of(match));
  }

  public static TxData delete(TableRef table, List<? extends Map<String, ?>> matches) {
    List<Map<String, ?>> copy = List.copyOf(matches);
    return op("delete " + table + " " + copy, tx -> copy.forEach(m -> tx.delete(table, m)));
  }

  private static TxData rows(TableRef table, List<? extends Map<String, ?>> rows, String mode) {
    List<Map<String, ?>> copy = new ArrayList<>(rows);
    return op(mode + " " + table + " " + copy, tx -> copy.forEach(r -> tx.put(table, r, mode)));
  }

  /**
   * Creates a table with a primary key (null: generated ids), columns, unique columns and a time to
   * live (null: none). With replace, an existing table of that name is replaced.
   */
  public static TxData createTable(TableRef table, String primaryKey, List<Column> columns,
      List<String> uniqueColumns, Duration ttl, boolean replace) {
    List<Column> cols = List.copyOf(columns);
    List<String> unique = List.copyOf(uniqueColumns);
    return op("create " + table + " " + cols, tx -> tx.createTable(table, primaryKey, cols, unique, ttl, replace));
  }

  public static TxData dropTable(TableRef table, boolean ifExists) {
    return op("drop " + table, tx -> tx.dropTable(table, ifExists));
  }

  /** Moves a table and its rows to a new name, replacing any table of that name. */
  public static TxData renameTable(TableRef from, TableRef to) {
    return op("rename " + from + " " + to, tx -> {
      tx.dropTable(to, true);
      tx.renameTable(from, to);
    });
  }

  /** Sets the security policy filter that queries of the table apply. */
  public static TxData setSecurityPolicy(TableRef table, Object filter) {
    return op("policy " + table, tx -> tx.setPolicy(table, filter));
  }

  public static TxData createNamespace(String name, String version) {
    return op("namespace " + name, tx -> tx.createNamespace(name, version));
  }

  public static TxData add(TxData... data) {
    return add(Arrays.asList(data));
  }

  public static TxData add(Collection<TxData> data) {
    List<MemoryStore.Op> all = new ArrayList<>();
    data.forEach(d -> all.addAll(d.ops));
    return new TxData(all);
  }

  public List<MemoryStore.Op> getOps() {
    return ops;
  }

  public int size() {
    return ops.size();
  }

  @Override
  public String toString() {
    return ops.toString();
  }
}
