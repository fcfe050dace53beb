package com.torneno.record.data.persist;

/**
 * A request to delete data from a source table.
 */
public interface SourceTableDeleteInfo extends SourceTableInfo {

  /**
   * @return the id field's column name
   */
  String getIdFieldName();
  
}
