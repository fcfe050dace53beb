/*
 * Turns each PostgreSQL insert with columns into an upsert keyed on the record id column, and
 * writes the empty-row insert as DEFAULT VALUES; update, delete and sequence handling are
 * inherited unchanged.
 */
package com.torneno.record.data.persist.rdbms;

import com.torneno.record.data.persist.SourceRowUpsertInfo;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;

import java.util.stream.Collectors;

// @Example: INSERT INTO "myTable" DEFAULT VALUES
// @Example:
// @Example: INSERT INTO "myTable" ("aColumn", "recordIdColumn")
// @Example: VALUES (1, 7000)
// @Example: ON CONFLICT ("recordIdColumn")
// @Example: DO UPDATE SET "aColumn"=EXCLUDED."aColumn", "recordIdColumn"=EXCLUDED."recordIdColumn";
class PostgreSqlPersistOperationMaker extends RdbmsPersistOperationMaker {
  PostgreSqlPersistOperationMaker(RdbmsMetadata rdbmsMetadata, RdbmsQueryBuilder<?> queryBuilder) {
    super(rdbmsMetadata, queryBuilder);
  }

  @Override
  public SqlOperation insert(SourceRowUpsertInfo rowInfo) {
    // An empty column map yields INSERT ... DEFAULT VALUES with no bind values and no ON CONFLICT
    // clause.
    if (rowInfo.getColumnNameToValue().keySet().size() < 1) {
      return new SqlOperation(buildInsertStatementWithNoColumns(rowInfo));
    }
    String insertStatement = buildInsertStatement(rowInfo);
    // Appends an upsert clause to the base insert: for columns a and id keyed on id it gives ON
    // CONFLICT (id) DO UPDATE SET a=EXCLUDED.a, id=EXCLUDED.id, with all names quoted, so a clash
    // on the key overwrites the existing row with the new values.
    String sql = String.format(
        insertStatement + " ON CONFLICT (%s) DO UPDATE SET %s;",
        queryBuilder.addQuotesAround(rowInfo.getSourceTableUpsertInfo().getRecordIdSourceFieldName()),
        rowInfo.getColumnNameToValue()
            .keySet().stream()
            .map(columnName -> String.format(
                "%s=EXCLUDED.%s",
                queryBuilder.addQuotesAround(columnName), queryBuilder.addQuotesAround(columnName)
            ))
            .collect(Collectors.joining(", "))
    );
    // The values come from the same map whose keys made the placeholders, so their positions
    // match.
    return new SqlOperation(sql, rowInfo.getColumnNameToValue().values());
  }

  @Override
  public String buildInsertStatementWithNoColumns(SourceRowUpsertInfo rowInfo) {
    return String.format(
        "INSERT INTO %s DEFAULT VALUES",
        quoteName(rowInfo.getSourceTableUpsertInfo().getTableName())
    );
  }
}
