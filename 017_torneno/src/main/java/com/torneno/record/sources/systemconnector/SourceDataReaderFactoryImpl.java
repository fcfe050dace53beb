/*
 * Turns a record source into an RdbmsDataReader. The source must be an RDBMS table, and its URN
 * gives the data source key for the connector. The sequential reader checks and casts the caller's
 * cursor and uses the caller's target field provider. The preview and by-id readers get the
 * provider of the fields persisted to the replica and no cursor. The table name argument is not
 * passed on, because the reader gets the source itself.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.PagingCursor;
import com.torneno.record.data.query.PreviewSourceDataReader;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;
import com.torneno.record.service.ReplicaLoadTargetFieldsProviderFactory;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsDataReader;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsExceptionTranslator;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceSystemConnector;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;

/**
 * Makes the readers of RDBMS table sources: an {@link RdbmsDataReader} on the connector of the
 * source's data source, which reads the table that the source's URN names. By-id and preview
 * readers read the fields that the source persists to the replica.
 */
public class SourceDataReaderFactoryImpl implements SourceDataReaderFactory {
  /**
   * A connector is requested from this factory for every reader made.
   */
  private final SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory;
  private final RdbmsExceptionTranslator rdbmsExceptionTranslator;
  private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
  private final ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory;

  public SourceDataReaderFactoryImpl(SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
      RdbmsExceptionTranslator rdbmsExceptionTranslator, SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
      ReplicaLoadTargetFieldsProviderFactory targetFieldsProviderFactory) {
    this.sourceSystemConnectorFactory = sourceSystemConnectorFactory;
    this.rdbmsExceptionTranslator = rdbmsExceptionTranslator;
    this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
    this.targetFieldsProviderFactory = targetFieldsProviderFactory;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C extends Cursor> SequentialSourceDataReader<C> getSequentialReader(ReadOnlyRecordSource recordSource,
      String schemaQualifiedTableName, BulkLoadContext bulkLoadContext,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider, C cursor) {
    // A null cursor passes the check and reaches the reader as null.
    if (cursor != null && !(cursor instanceof PagingCursor)) {
      throw new IllegalArgumentException("An RDBMS source pages with a PagingCursor, not " + cursor.getClass().getName());
    }
    // Generic types are erased at run time, so only the PagingCursor class has been checked, not
    // its sort type. The cast back to C holds because the cursor is the caller's own.
    return (SequentialSourceDataReader<C>) rdbmsReader(recordSource, replicaLoadTargetFieldsProvider,
        (PagingCursor<PagingCursor.MultiFieldSort>) cursor);
  }

  @Override
  public PreviewSourceDataReader getPreviewReader(ReadOnlyRecordSource recordSource, String schemaQualifiedTableName) {
    // Preview reads use the same field set as by-id reads.
    return rdbmsReader(recordSource, targetFieldsProviderFactory.getPersistedToAdsFieldProvider(recordSource), null);
  }

  @Override
  public ByIdSourceDataReader getByIdReader(ReadOnlyRecordSource recordSource, String schemaQualifiedTableName) {
    return rdbmsReader(recordSource, targetFieldsProviderFactory.getPersistedToAdsFieldProvider(recordSource), null);
  }

  private RdbmsDataReader rdbmsReader(ReadOnlyRecordSource recordSource,
      ReplicaLoadTargetFieldsProvider targetFieldsProvider, PagingCursor<PagingCursor.MultiFieldSort> cursor) {
    // The type is checked before the URN is parsed, so a non-RDBMS source never reaches the RDBMS
    // URN parser.
    if (recordSource.getSourceType() != RecordSourceType.RDBMS_TABLE) {
      throw new UnsupportedOperationException("Unsupported record source type: " + recordSource.getSourceType());
    }
    // The URN's source system key is the data source key that the connector is requested under.
    RdbmsSourceTableUrn urn = RdbmsSourceTableUrn.parse(recordSource.getSourceUuid());
    // The connector is requested as an RDBMS table connector and cast to the RDBMS interface that
    // RdbmsDataReader takes.
    RdbmsSourceSystemConnector connector = (RdbmsSourceSystemConnector) sourceSystemConnectorFactory.get(
        RecordSourceType.RDBMS_TABLE, urn.getSourceSystemKey());
    // All readers share the translator and the filter evaluator, while the field provider and
    // cursor vary by reader kind.
    return new RdbmsDataReader(recordSource, connector, rdbmsExceptionTranslator, syncFilterExpressionEvaluator,
        targetFieldsProvider, cursor);
  }
}
