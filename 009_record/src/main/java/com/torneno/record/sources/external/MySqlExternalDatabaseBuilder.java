/*
 * Turns parsed connection properties plus the data source's username and password into a
 * MySQL-style foreign database, built with a connection-string builder.
 */
package com.torneno.record.sources.external;

import com.appian.data.client.foreign.ForeignDatabase;
import com.appian.data.client.foreign.ForeignDatabaseMysql;
import com.appian.data.client.foreign.ForeignDatabaseMysqlConnectionStringBuilder;
import com.torneno.rdbms.datasource.DataSourceConnectionInfo;
import com.torneno.rdbms.datasource.DatabaseType;

import java.util.Optional;

/**
 * Builds a {@link ForeignDatabaseMysql} from a {@link DataSourceConnectionInfo} and {@link ExternalDatabaseConnectionProperties}.
 */
public class MySqlExternalDatabaseBuilder implements ExternalDatabaseBuilder {

    @Override
    public Optional<ForeignDatabase> build(DataSourceConnectionInfo dataSource, ExternalDatabaseConnectionProperties connectionProperties) {
        // Host, port, database and SSL mode come from the parsed URL, while the credentials come
        // from the data source itself. This builder always returns a present Optional.
        return Optional.of(new ForeignDatabaseMysql(new ForeignDatabaseMysqlConnectionStringBuilder()
                .setHost(connectionProperties.host())
                .setPort(connectionProperties.port())
                .setDatabaseName(connectionProperties.databaseName())
                .setSslMode(connectionProperties.sslMode())
                .setUsername(dataSource.getUsername())
                .setPassword(dataSource.getPassword())
                .build()));
    }

    @Override
    public boolean isDatabaseSupported(DatabaseType databaseType) {
        // Accepts the same three types as the MySQL extractor, so both factories resolve a
        // matching pair for MariaDB, MySQL and Aurora MySQL.
        return DatabaseType.MARIADB.equals(databaseType) ||
                DatabaseType.MYSQL.equals(databaseType) ||
                DatabaseType.AURORA_MYSQL.equals(databaseType);
    }
}
