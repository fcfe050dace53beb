/*
 * Makes a new RdbmsConnector for the data source key on each call, and throws for every other
 * source type. getWithFieldCaching wraps that connector so that its field lists are cached by
 * table URN. The cache is shared by every wrapper this factory makes.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.features.FeatureToggleClient;
import com.torneno.rdbms.SqlTypeToRecordSourceConverter;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.record.sources.schema.SourceTable;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsConnector;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;

/**
 * Makes the connector of a source system: for RDBMS tables, an {@link RdbmsConnector} on the JDBC
 * data source of that name. Other source types have no connector here.
 */
public class SourceSystemConnectorFactoryImpl implements SourceSystemConnectorFactory<SourceTable, SourceField> {
  /**
   * Given to each connector, which uses it to find the data source named by its key.
   */
  private final RdbmsConnector.DataSourceLookup dataSourceLookup;
  private final SqlTypeToRecordSourceConverter typeConverter;
  private final SyncConfig syncConfig;
  private final FeatureToggleClient featureToggleClient;
  private final SourceTableUrnGenerator sourceTableUrnGenerator;
  /**
   * One cache for every wrapped connector. Entries are keyed by table URN, so connectors for
   * different data sources share it.
   */
  private final SourceTableUrnToSourceFieldsCache sourceFieldsCache;

  public SourceSystemConnectorFactoryImpl(RdbmsConnector.DataSourceLookup dataSourceLookup,
      SqlTypeToRecordSourceConverter typeConverter, SyncConfig syncConfig, FeatureToggleClient featureToggleClient,
      SourceTableUrnGenerator sourceTableUrnGenerator, SourceTableUrnToSourceFieldsCache sourceFieldsCache) {
    this.dataSourceLookup = dataSourceLookup;
    this.typeConverter = typeConverter;
    this.syncConfig = syncConfig;
    this.featureToggleClient = featureToggleClient;
    this.sourceTableUrnGenerator = sourceTableUrnGenerator;
    this.sourceFieldsCache = sourceFieldsCache;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public SourceSystemConnector<SourceTable, SourceField> get(RecordSourceType recordSourceType, String dataSourceKey) {
    // Only RDBMS tables have a connector, so both get and getWithFieldCaching throw for any other
    // type.
    if (recordSourceType != RecordSourceType.RDBMS_TABLE) {
      throw new UnsupportedOperationException("Unsupported record source type: " + recordSourceType);
    }
    // The cast goes through the raw type to give the generic return type. The key is passed
    // unchanged, and nothing is reused between calls.
    return (SourceSystemConnector) new RdbmsConnector(dataSourceLookup, typeConverter, dataSourceKey, syncConfig,
        featureToggleClient);
  }

  /** The same connector, with its field lists cached by table URN when it supports that. */
  @Override
  public SourceSystemConnector<SourceTable, SourceField> getWithFieldCaching(RecordSourceType recordSourceType,
      String dataSourceKey) {
    // Going through get means an unsupported type throws here too.
    SourceSystemConnector<SourceTable, SourceField> connector = get(recordSourceType, dataSourceKey);
    // A connector that does not support field caching is returned unwrapped, so its field lists
    // are read with no caching.
    return connector.supportsFieldCaching()
        ? new FieldCachingSourceSystemConnector<>(recordSourceType, connector, sourceTableUrnGenerator, sourceFieldsCache)
        : connector;
  }
}
