package com.torneno.record.data.persist;

/**
 * A superinterface for any request to upsert or delete data from a source table.
 */
public interface SourceTableInfo {

  /**
   * @return the name of the table being updated
   */
  String getTableName();
}
