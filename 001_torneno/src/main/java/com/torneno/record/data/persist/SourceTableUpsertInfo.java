package com.torneno.record.data.persist;

/**
 * A request to upsert data to a source table.
 */
public interface SourceTableUpsertInfo extends SourceTableInfo {

  /**
   * @return the id field's autogenerator id, if present
   */
  String getRecordIdGeneratorUuid();

  /**
   * @return the id field's source field name
   */
  String getRecordIdSourceFieldName();

}
