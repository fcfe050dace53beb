/*
 * Chooses the icon for a record type whose source is an RDBMS table. The icon is found by matching
 * the URN's source system key against the uuids of the configured data sources.
 */
package com.torneno.record.sources.icons;

import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DataSourceConnectionInfoProvider;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.rdbms.RdbmsSourceTableUrn;

/**
 * Icons for tables of the program's JDBC data sources (table@jdbc/Name): the database icon of the
 * data source's type, from its connection info; a data source that is not configured gets the
 * generic database icon, as does every table when source-specific icons are not used.
 */
public class RecordDatabaseSourceIconProvider implements RecordSourceIconProvider {

  /**
   * The connection info list is read again on every call to get.
   */
  private final DataSourceConnectionInfoProvider dataSourceConnectionInfoProvider;

  public RecordDatabaseSourceIconProvider(DataSourceConnectionInfoProvider dataSourceConnectionInfoProvider) {
    this.dataSourceConnectionInfoProvider = dataSourceConnectionInfoProvider;
  }

  @Override
  public SourceIcon get(String sourceUrn, boolean useSourceSpecificIcons) {
    // When source-specific icons are off, no URN is parsed and no lookup is made.
    if (!useSourceSpecificIcons) {
      return new RecordDatabaseSourceIcon();
    }
    // The key is compared with each data source's uuid below.
    String dataSourceName = RdbmsSourceTableUrn.parse(sourceUrn).getSourceSystemKey();
    // The first match wins. When no data source matches, the icon is built with a null type.
    return new RecordDatabaseSourceIcon(dataSourceConnectionInfoProvider.get().stream()
        .filter(info -> info.getUuid().equals(dataSourceName))
        .map(DataSourceConnectionInfo::getDatabaseType)
        .findFirst()
        .orElse(null));
  }

  @Override
  public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
    // safeParse records a parse error instead of failing, so a malformed URN only makes this
    // return false. get parses the URN without that check.
    return RecordSourceType.RDBMS_TABLE == recordSourceType
        && RdbmsSourceTableUrn.safeParse(recordSourceUuid).getParseError() == null;
  }
}
