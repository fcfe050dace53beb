/*
 * Builds one JDBC data source per name from three settings, caches it in a concurrent map, and
 * hands it out wrapped in an Optional. The URL setting is checked on every call before the cache
 * is consulted.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.common.config.SettingsFile;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The source systems' JDBC data sources, looked up by name (such as "jdbc/Orders") from the
 * settings file: records.source.&lt;name&gt;.url, .user and .password. A name without a URL is no
 * data source. Each data source is made once and then shared.
 */
public class SettingsDataSourceLookup implements RdbmsConnector.DataSourceLookup {
  static final String PREFIX = "records.source.";

  private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

  @Override
  public Optional<DataSource> get(String dataSourceKey) {
    // Because this check runs before the cache, a name whose URL setting is gone yields empty even
    // when a data source for it was cached.
    if (dataSourceKey == null || SettingsFile.get(PREFIX + dataSourceKey + ".url") == null) {
      return Optional.empty();
    }
    // computeIfAbsent builds a data source at most once per name. Changes to url, user or password
    // made later do not reach a cached name. For "jdbc/Orders" the keys read are
    // records.source.jdbc/Orders.url, .user and .password.
    return Optional.of(dataSources.computeIfAbsent(dataSourceKey, key -> new DriverManagerDataSource(
        SettingsFile.get(PREFIX + key + ".url"), SettingsFile.get(PREFIX + key + ".user"),
        SettingsFile.get(PREFIX + key + ".password"))));
  }
}
