/*
 * Writes this dialect's insert for a row with no supplied columns, naming the record id column
 * with VALUES (DEFAULT); update, delete, sequence reads and inserts that carry columns are
 * inherited from RdbmsPersistOperationMaker.
 */
package com.torneno.record.data.persist.rdbms;

import com.torneno.record.data.persist.SourceRowUpsertInfo;
import com.torneno.record.data.sourceloaders.rdbms.RdbmsQueryBuilder;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsMetadata;

// @Example: INSERT INTO "myTable" ("recordIdColumn") VALUES (DEFAULT)
class OraclePersistOperationMaker extends RdbmsPersistOperationMaker {
  protected OraclePersistOperationMaker(RdbmsMetadata rdbmsMetadata, RdbmsQueryBuilder<?> queryBuilder) {
    super(rdbmsMetadata, queryBuilder);
  }

  @Override
  public String buildInsertStatementWithNoColumns(SourceRowUpsertInfo rowInfo) {
    // Reached through buildInsertStatement when the row's column map is empty, with no bind
    // values.
    return String.format(
        "INSERT INTO %s (%s) VALUES (DEFAULT)",
        quoteName(rowInfo.getSourceTableUpsertInfo().getTableName()),
        quoteName(rowInfo.getSourceTableUpsertInfo().getRecordIdSourceFieldName())
    );
  }
}
