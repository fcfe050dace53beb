package com.torneno.record.data.persist.rdbms;

import com.torneno.record.data.persist.SourceRowUpsertInfo;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// @Example: INSERT INTO [myTable] DEFAULT VALUES
// @Example:
// @Example: INSERT INTO [myTable] ([aColumn], [recordIdColumn])
// @Example: VALUES (1, 7000)
// @Example:
// @Example: IF OBJECTPROPERTY(OBJECT_ID('myTable'), 'TableHasIdentity') = 1 BEGIN
// @Example:   SET IDENTITY_INSERT [myTable] ON;
// @Example:   INSERT INTO [myTable] ([aColumn], [recordIdColumn])
// @Example:   VALUES (1, 7000);
// @Example:   SET IDENTITY_INSERT [myTable] OFF;
// @Example: END ELSE BEGIN
// @Example:   INSERT INTO [myTable] ([aColumn], [recordIdColumn])
// @Example:   VALUES (1, 7000);
// @Example: END
class SqlServerPersistOperationMaker extends RdbmsPersistOperationMaker {
  protected SqlServerPersistOperationMaker(RdbmsMetadata rdbmsMetadata, RdbmsQueryBuilder<?> queryBuilder) {
    super(rdbmsMetadata, queryBuilder);
  }

  @Override
  public SqlOperation insert(SourceRowUpsertInfo rowInfo) {
    String tableName = rowInfo.getSourceTableUpsertInfo().getTableName();
    String idColumnName = rowInfo.getSourceTableUpsertInfo().getRecordIdSourceFieldName();
    Map<String, Object> columnNameToValue = rowInfo.getColumnNameToValue();
    List<Object> columnValues = new ArrayList<>(columnNameToValue.values());
    // This plain insert is used as is when the record id column is not being written.
    String sqlWithoutIdentityInsert = buildInsertStatement(rowInfo);
    String sqlToExecute = sqlWithoutIdentityInsert;

    // When inserting a value to a column with identity, we need to prefix the INSERT statement with (ex)
    //   SET IDENTITY_INSERT [someTableName] ON;
    // and postfix it with
    //   SET IDENTITY_INSERT [someTableName] OFF;
    // and have the IF OBJECTPROPERTY... bit in case the table does not, in fact, have an identity.
    if (columnNameToValue.containsKey(idColumnName)) {
      String turnOnIdInsert = String.format("SET IDENTITY_INSERT [%s] ON; ", tableName);
      String turnOffIdInsert = String.format("; SET IDENTITY_INSERT [%s] OFF", tableName);

      // The identity insert is switched on around the statement and off right after it, so it only
      // affects this one insert.
      String sqlWithIdentityInsert = String.format(
          "%s%s%s",
          turnOnIdInsert,
          sqlWithoutIdentityInsert,
          turnOffIdInsert
      );
      // Whether the table has an identity is decided by the server when the statement runs, and
      // the matching branch executes.
      sqlToExecute = String.format(
          "IF OBJECTPROPERTY(OBJECT_ID('%s'), 'TableHasIdentity') = 1 BEGIN %s; END ELSE BEGIN %s; END",
          tableName,
          sqlWithIdentityInsert,
          sqlWithoutIdentityInsert
      );
      // The insert text appears in both branches, so its placeholders appear twice. The values are
      // bound twice in the same order, for example 2 columns give 4 parameters.
      columnValues.addAll(columnNameToValue.values());
    }
    return new SqlOperation(sqlToExecute, columnValues);
  }

  @Override
  public String buildInsertStatementWithNoColumns(SourceRowUpsertInfo rowInfo) {
    return String.format(
        "INSERT INTO %s DEFAULT VALUES",
        quoteName(rowInfo.getSourceTableUpsertInfo().getTableName())
    );
  }
}
