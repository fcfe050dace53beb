/*
 * Pairs a table-level upsert request with the column values for one row, keyed by column name.
 */
package com.torneno.record.data.persist;

import java.util.Collections;
import java.util.Map;

public class SourceRowUpsertInfo {

  private final SourceTableUpsertInfo sourceTableUpsertInfo;
  private final Map<String, Object> columnNameToValue;

  public SourceRowUpsertInfo(SourceTableUpsertInfo sourceTableUpsertInfo, Map<String, Object> columnNameToValue) {
    this.sourceTableUpsertInfo = sourceTableUpsertInfo;
    // A read-only view with no copy, so changes to the caller's map still show through; a null map
    // throws here.
    this.columnNameToValue = Collections.unmodifiableMap(columnNameToValue);
  }

  public SourceTableUpsertInfo getSourceTableUpsertInfo() {
    return sourceTableUpsertInfo;
  }

  public Map<String, Object> getColumnNameToValue() {
    return columnNameToValue;
  }
}
