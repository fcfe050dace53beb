/*
 * Builds, on each call, a map from data source UUID to a foreign database description for every
 * configured data source whose type is MySQL-family or PostgreSQL and that has no OAuth
 * configured. For each such source, the extractor factory supplies a parser that turns the
 * connection URL into host, port, database name and SSL mode. The builder factory then supplies a
 * builder that adds the source's username and password. Sources whose URL the extractor rejects,
 * or whose builder yields nothing, are left out of the map.
 */
package com.torneno.record.sources.external;

import com.appian.data.client.foreign.AdsForeignDatabaseSupplier;
import com.appian.data.client.foreign.ForeignDatabase;
import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DataSourceConnectionInfoProvider;
import com.torneno.rdbms.datasource.DatabaseType;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ExternalDatabaseCredentialsSupplier implements AdsForeignDatabaseSupplier {

  /**
   * Each type listed here must have both an extractor and a builder registered in the factories,
   * because buildForeignDatabase uses both factory results without a null check.
   */
  private static final Set<DatabaseType> SUPPORTED_FOREIGN_DATABASES =
      Set.of(
          DatabaseType.MARIADB,
          DatabaseType.MYSQL,
          DatabaseType.POSTGRESQL,
          DatabaseType.AURORA_MYSQL);

  private final DataSourceConnectionInfoProvider dataSourceConnectionInfoProvider;
  private final ExternalDatabaseConnectionPropertiesExtractorFactory
      externalDatabaseConnectionPropertiesExtractorFactory;
  private final ExternalDatabaseBuilderFactory externalDatabaseBuilderFactory;

  public ExternalDatabaseCredentialsSupplier(
      DataSourceConnectionInfoProvider dataSourceInfoProvider,
      ExternalDatabaseConnectionPropertiesExtractorFactory
          externalDatabaseConnectionPropertiesExtractorFactory,
      ExternalDatabaseBuilderFactory externalDatabaseBuilderFactory) {
    this.dataSourceConnectionInfoProvider = dataSourceInfoProvider;
    this.externalDatabaseConnectionPropertiesExtractorFactory =
        externalDatabaseConnectionPropertiesExtractorFactory;
    this.externalDatabaseBuilderFactory = externalDatabaseBuilderFactory;
  }

  @Override
  public Map<String, ForeignDatabase> get() {
    // Filtering first means OAuth sources and unlisted types never reach the extractor or builder
    // lookups.
    List<DataSourceConnectionInfo> supportedDataSources =
        dataSourceConnectionInfoProvider.get().stream()
            .filter(this::isSupportedDataSource)
            .toList();

    // Entries with an empty Optional are dropped before collecting. Collectors.toMap expects each
    // UUID only once and throws IllegalStateException on a repeat.
    return supportedDataSources.stream()
        .map(
            dataSource ->
                new AbstractMap.SimpleEntry<>(dataSource.getUuid(), buildForeignDatabase(dataSource)))
        .filter(entry -> entry.getValue().isPresent())
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().get()));
  }

  private Optional<ForeignDatabase> buildForeignDatabase(DataSourceConnectionInfo dataSource){
    // When extract returns empty, for example for a URL with no database name, flatMap skips the
    // builder and the result stays empty.
    return externalDatabaseConnectionPropertiesExtractorFactory.getExtractor(dataSource.getDatabaseType())
            .extract(dataSource.getConnectionUrl()).flatMap(foreignConnectionProperties ->
                    externalDatabaseBuilderFactory.getBuilder(dataSource.getDatabaseType()).build(dataSource, foreignConnectionProperties));
  }

  private boolean isSupportedDataSource(DataSourceConnectionInfo info) {
    // A data source with OAuth configured is excluded even when its type is in the supported set.
    return SUPPORTED_FOREIGN_DATABASES.contains(info.getDatabaseType()) && !info.isOAuthConfigured();
  }
}
