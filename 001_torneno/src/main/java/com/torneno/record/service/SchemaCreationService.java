package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import javax.sql.DataSource;

public interface SchemaCreationService {

  /**
   * Creates the schema for the given replicated record type.
   */
  void createSchemaForRecordType(SupportsReadOnlyReplicatedRecordType record);

  /**
   * Tells whether the given data source allows creating tables.
   */
  boolean userCanCreateTable(DataSource dataSource);
}
