/*
 * Builds a SourceDataWriter for a record source and supports only the RDBMS_TABLE type. The source
 * UUID is parsed as a table URN. Its source system key, together with the type, picks a connector
 * from the connector factory. That connector, the write context and the sync config are then
 * handed to RdbmsDataWriterFactory. A writer-creation failure is passed through the exception
 * translator, and any other source type is rejected.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.record.data.persist.SourceDataWriter;
import com.torneno.record.service.mutate.RecordWriteContext;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsDataWriterFactory;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsExceptionTranslator;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceSystemConnector;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;

public class SourceDataWriterFactoryImpl implements SourceDataWriterFactory {

  private final SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory;
  private final RdbmsExceptionTranslator rdbmsExceptionTranslator;
  private final RdbmsDataWriterFactory rdbmsDataWriterFactory;

  public SourceDataWriterFactoryImpl(
      SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
      RdbmsExceptionTranslator rdbmsExceptionTranslator,
      RdbmsDataWriterFactory rdbmsDataWriterFactory) {
    this.sourceSystemConnectorFactory = sourceSystemConnectorFactory;
    this.rdbmsExceptionTranslator = rdbmsExceptionTranslator;
    this.rdbmsDataWriterFactory = rdbmsDataWriterFactory;
  }

  @Override
  public SourceDataWriter getSourceDataWriter(
      ReadOnlyRecordSource recordSource,
      RecordWriteContext context,
      SyncConfig syncConfig) {
    final RecordSourceType recordSourceType = recordSource.getSourceType();
    if (recordSourceType == RecordSourceType.RDBMS_TABLE) {
      // The source UUID must parse as an RdbmsSourceTableUrn. Only its source system key is used
      // here, to choose the connector.
      final RdbmsSourceTableUrn rdbmsSourceTableUrn = RdbmsSourceTableUrn.parse(
          recordSource.getSourceUuid());
      // The cast relies on the connector factory returning an RdbmsSourceSystemConnector for
      // RDBMS_TABLE; anything else fails with a ClassCastException.
      final RdbmsSourceSystemConnector rdbmsConnector = (RdbmsSourceSystemConnector)
          sourceSystemConnectorFactory.get(recordSourceType,
              rdbmsSourceTableUrn.getSourceSystemKey());
      try {
        return rdbmsDataWriterFactory.create(
            rdbmsConnector,
            context,
            syncConfig);
      } catch (SourceDataWriter.SourceDataWriterException e) {
        // Only SourceDataWriterException is caught. Whatever the translator returns is thrown in
        // place of it, so callers see the translated exception.
        throw rdbmsExceptionTranslator.translateSourceException(e);
      }
    } else {
      // Every other type ends up here. A null source type fails the == check above too, and its
      // message reads "null".
      throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
    }
  }
}
