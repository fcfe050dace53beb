/*
 * Builds a PostgreSQL foreign database from a space-separated keyword=value connection string. The
 * string combines host and port from the parsed URL, user and password from the data source, and
 * any extra parameter text from both. The database name is passed separately alongside it.
 */
package com.torneno.record.sources.external;

import com.appian.data.client.foreign.ForeignDatabase;
import com.appian.data.client.foreign.ForeignDatabasePostgres;
import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DatabaseType;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a {@link ForeignDatabasePostgres} from a {@link DataSourceConnectionInfo} and {@link ExternalDatabaseConnectionProperties}.
 */
public class PostgresExternalDatabaseBuilder implements ExternalDatabaseBuilder {

    @Override
    public Optional<ForeignDatabase> build(DataSourceConnectionInfo dataSource, ExternalDatabaseConnectionProperties connectionProperties) {
        // Always returns a present Optional.
        return Optional.of(new ForeignDatabasePostgres(createPostgresConnectionString(connectionProperties, dataSource), connectionProperties.databaseName()));
    }

    @Override
    public boolean isDatabaseSupported(DatabaseType databaseType) {
        // Only POSTGRESQL is accepted, matching the one Postgres type in the supplier's supported
        // set.
        return DatabaseType.POSTGRESQL.equals(databaseType);
    }

    private String createPostgresConnectionString(ExternalDatabaseConnectionProperties connectionProperties, DataSourceConnectionInfo dataSource) {
        // Null or empty pieces are dropped before joining. For example, host "h", a null port,
        // user "u", password "p" and empty extras give "host=h user=u password=p". The formatted
        // query parameters and the data source's properties string are appended verbatim after the
        // credentials.
        return Stream.of(
                formatForConnectionString("host", connectionProperties.host()),
                formatForConnectionString("port", connectionProperties.port() != null ?
                        connectionProperties.port().toString() :
                        ""),
                formatForConnectionString("user", dataSource.getUsername()),
                formatForConnectionString("password", dataSource.getPassword()),
                connectionProperties.formattedQueryParams(),
                dataSource.getProperties()
        ).filter(Objects::nonNull).filter(s -> !s.isEmpty()).collect(Collectors.joining(" "));
    }

    private static String formatForConnectionString(String keyword, String value) {
        // Returning "" rather than null lets the caller's empty-string filter remove missing
        // values.
        return value != null && !value.isEmpty() ?
                keyword + "=" + value :
                "";
    }

}
