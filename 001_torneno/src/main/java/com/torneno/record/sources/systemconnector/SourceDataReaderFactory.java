package com.torneno.record.sources.systemconnector;

import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;

/**
 * Creates readers over one source table for three access paths: bulk sync, preview and lookup by
 * primary key. Every method takes the schema-qualified table name. This may differ from the bare
 * names that getTables returns, and using a bare name can be ambiguous.
 */
public interface SourceDataReaderFactory {

  /**
   * Returns an optimized reader for bulk data sync
   * @param recordSource the source table with context for the server that needs to be read
   * @param schemaQualifiedTableName The name of the table in the source, including schema qualifications if needed
   * @param bulkLoadContext context of the sync being performed. Use optional fields when applicable
   * @return a SequentialSourceDataReader with the cursor type that's appropriate
   */
  /** The reader pages with the given starting cursor and reads only the target fields. */
  <C extends Cursor> SequentialSourceDataReader<C> getSequentialReader(
      ReadOnlyRecordSource recordSource, String schemaQualifiedTableName, BulkLoadContext bulkLoadContext,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider, C cursor);

  /**
   * Generates a reader for Record Type preview nodes (fetch, aggregate, query).
   * @param recordSource source table with context for the server that needs to be read
   * @param schemaQualifiedTableName The name of the table in the source, including schema qualifications if needed
   * @return a preview reader
   */
  PreviewSourceDataReader getPreviewReader(ReadOnlyRecordSource recordSource, String schemaQualifiedTableName);

  /**
   * Returns a reader that can query based on several filters on a primary key.
   * @param recordSource the source table with context for the server that needs to be read
   * @param schemaQualifiedTableName The name of the table in the source, including schema qualifications if needed
   * @return a by id reader
   */
  ByIdSourceDataReader getByIdReader(ReadOnlyRecordSource recordSource, String schemaQualifiedTableName);
}
