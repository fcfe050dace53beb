/*
 * Builds parameterized SQL for writing source rows to a relational database: inserts, updates,
 * deletes and sequence reads, each returned as a SqlOperation holding the text and its bind
 * values. createMaker picks a dialect subclass by database type; subclasses override insert or the
 * empty-row insert and share the quoting and placeholder helpers here. Every identifier is quoted
 * through the one query builder made in createMaker, and each method emits placeholders in the
 * same order as the values it returns, so binding by position lines up.
 */
package com.torneno.record.data.persist.rdbms;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.rdbms.datasource.DatabaseType;
import com.torneno.record.data.persist.SourceRowUpsertInfo;
import com.torneno.record.data.persist.SourceTableDeleteInfo;
import com.torneno.record.data.persist.SourceTableUpsertInfo;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RdbmsPersistOperationMaker {
  /**
   * Only these types get a query from nextSequence, and supportsSequences answers from this set.
   */
  private static final Set<DatabaseType> rdbmsSupportingSequences =
      Sets.newHashSet(DatabaseType.ORACLE, DatabaseType.MARIADB);

  /**
   * Shared with subclasses for quoting identifiers; each maker gets the instance built in
   * createMaker.
   */
  final RdbmsQueryBuilder<?> queryBuilder;
  private final RdbmsMetadata rdbmsMetadata;

  /**
   * MySQL-family databases use this base class unchanged; any type not listed raises
   * IllegalArgumentException.
   */
  public static RdbmsPersistOperationMaker createMaker(RdbmsMetadata rdbmsMetadata) {
    final RdbmsQueryBuilder<?> queryBuilder =
        RdbmsQueryBuilder.builder(rdbmsMetadata, RdbmsQueryBuilder.QueryType.DEFAULT);
    switch (rdbmsMetadata.getDatabaseType()) {
      case AURORA_MYSQL:
      case MARIADB:
      case MYSQL:
        return new RdbmsPersistOperationMaker(rdbmsMetadata, queryBuilder);
      case DB2:
        return new Db2PersistOperationMaker(rdbmsMetadata, queryBuilder);
      case ORACLE:
        return new OraclePersistOperationMaker(rdbmsMetadata, queryBuilder);
      case SQLSERVER:
        return new SqlServerPersistOperationMaker(rdbmsMetadata, queryBuilder);
      case POSTGRESQL:
        return new PostgreSqlPersistOperationMaker(rdbmsMetadata, queryBuilder);
      default:
        throw new IllegalArgumentException("Unsupported database type: " + rdbmsMetadata.getDatabaseType());
    }
  }

  RdbmsPersistOperationMaker(RdbmsMetadata rdbmsMetadata, RdbmsQueryBuilder<?> queryBuilder) {
    this.rdbmsMetadata = rdbmsMetadata;
    this.queryBuilder = queryBuilder;
  }

  /**
   * Converts a portable Value to the object to bind. A null reference or a null Value gives null;
   * otherwise the typed value is returned, except on PostgreSQL, where a BOOLEAN becomes a Java
   * boolean, so 1 or 2 gives true and 0 gives false.
   */
  public Object jdbcValue(Value value) {
    if (value == null || value.isNull()) {
      return null;
    }
    Object javaValue = API.valueToTypedValue(value).getValue();
    if (rdbmsMetadata.getDatabaseType() == DatabaseType.POSTGRESQL && value.getType() == Type.BOOLEAN) {
      // booleans are held as numbers; PostgreSQL needs a real boolean instead
      return ((Number) javaValue).intValue() != 0;
    }

    return javaValue;
  }

  /**
   * Plain insert with one placeholder per column, bound to the column map's values in the same
   * order.
   */
  public SqlOperation insert(SourceRowUpsertInfo rowInfo) {
    return new SqlOperation(buildInsertStatement(rowInfo), rowInfo.getColumnNameToValue().values());
  }

  /**
   * For columns a=1 and id=7 keyed on id this gives UPDATE t SET a=? WHERE id=? with values [1,
   * 7]; with only id=7 it gives SET id=? WHERE id=? with [7, 7].
   */
  public SqlOperation update(SourceRowUpsertInfo rowInfo) {
    final StringBuilder sb = new StringBuilder("UPDATE ");
    final SourceTableUpsertInfo tableInfo = rowInfo.getSourceTableUpsertInfo();

    sb.append(queryBuilder.addQuotesAround(tableInfo.getTableName()));
    sb.append(" SET ");

    String primaryKeyName = tableInfo.getRecordIdSourceFieldName();
    // Works on a copy so the caller's map keeps its primary key; the copy keeps the source map's
    // iteration order.
    final LinkedHashMap<String, Object> updatedColumnsMap = new LinkedHashMap<>(rowInfo.getColumnNameToValue());
    if (!updatedColumnsMap.containsKey(primaryKeyName)) {
      throw new IllegalArgumentException("missing primary key in getColumnNameToValue");
    }
    if (updatedColumnsMap.size() > 1) {
      // in case only row info is the PK, don't remove or we'll get no SET
      updatedColumnsMap.remove(primaryKeyName);
    }
    List<String> updatedColumnNames = quoteNames(updatedColumnsMap.keySet());
    sb.append(updatedColumnNames.stream().map(c -> c + "=?").collect(Collectors.joining(", ")));
    sb.append(" WHERE ");

    sb.append(queryBuilder.addQuotesAround(tableInfo.getRecordIdSourceFieldName()));
    sb.append("=?");

    // ordinals are important and tied to the order of the previous values in sql
    // so must add the pk item last
    Collection<Object> updatedColumnsWithPkLast = new ArrayList<>(updatedColumnsMap.values());
    updatedColumnsWithPkLast.add(rowInfo.getColumnNameToValue().get(primaryKeyName));

    return new SqlOperation(sb.toString(), updatedColumnsWithPkLast);
  }

  /**
   * For three ids this gives DELETE FROM t WHERE idField IN (?, ?, ?), bound to the ids in
   * collection order; an empty collection throws rather than produce IN ().
   */
  public SqlOperation delete(SourceTableDeleteInfo tableInfo, Collection<?> primaryKeyValues) {
    if (primaryKeyValues.size() < 1) {
      throw new IllegalArgumentException("no rows to delete");
    }
    String tableName = tableInfo.getTableName();
    final StringBuilder sb = new StringBuilder("DELETE FROM ");
    sb.append(queryBuilder.addQuotesAround(tableName));
    sb.append(" WHERE ");
    sb.append(queryBuilder.addQuotesAround(tableInfo.getIdFieldName()));
    sb.append(" IN (");
    sb.append(listOfQuestionsStr(primaryKeyValues));
    sb.append(")");
    return new SqlOperation(sb.toString(), primaryKeyValues);
  }

  /**
   * Package-private and also called by subclass inserts; an empty column map falls through to
   * buildInsertStatementWithNoColumns, and the text already started in the builder is dropped.
   */
  String buildInsertStatement(SourceRowUpsertInfo rowInfo) {
    final StringBuilder sb = new StringBuilder("INSERT INTO ");
    sb.append(queryBuilder.addQuotesAround(rowInfo.getSourceTableUpsertInfo().getTableName()));
    List<String> columnNames = quoteNames(rowInfo.getColumnNameToValue().keySet());
    if (columnNames.size() < 1) {
      return buildInsertStatementWithNoColumns(rowInfo);
    }
    sb.append(" (");
    sb.append(String.join(", ", columnNames));
    sb.append(")");
    sb.append(" VALUES (");
    sb.append(listOfQuestionsStr(columnNames));
    sb.append(")");
    return sb.toString();
  }

  /**
   * Base form INSERT INTO t () VALUES (), used by the MySQL-family types; subclasses replace it
   * with their dialect's form.
   */
  public String buildInsertStatementWithNoColumns(SourceRowUpsertInfo rowInfo) {
    return String.format(
        "INSERT INTO %s () VALUES ()",
        quoteName(rowInfo.getSourceTableUpsertInfo().getTableName())
    );
  }

  public boolean supportsSequences() {
    return rdbmsSupportingSequences.contains(rdbmsMetadata.getDatabaseType());
  }

  /**
   * Returns a query that reads the next value of the named sequence; check supportsSequences
   * first, since every other type throws here.
   */
  public SqlOperation nextSequence(String sequenceName) {
    switch (rdbmsMetadata.getDatabaseType()) {
      case MARIADB:
        return new SqlOperation(String.format("SELECT NEXTVAL(%s)", queryBuilder.addQuotesAround(sequenceName)));
      case ORACLE:
        return new SqlOperation(String.format("SELECT %s.NEXTVAL FROM DUAL", queryBuilder.addQuotesAround(sequenceName)));
      default:
        throw new IllegalArgumentException("Unsupported database type: " + rdbmsMetadata.getDatabaseType());
    }
  }

  public String quoteName(String name) {
    return queryBuilder.addQuotesAround(name);
  }

  List<String> quoteNames(Collection<String> names) {
    return names.stream().map(this::quoteName).collect(Collectors.toList());
  }

  /**
   * One ? per element, joined by a comma and a space; a size of 0 gives an empty string.
   */
  private String listOfQuestionsStr(Collection<?> things) {
    return String.join(", ", Collections.nCopies(things.size(), "?"));
  }
}
