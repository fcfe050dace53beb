/*
 * Parses a MySQL-family JDBC URL into host, port, database name and SSL mode. It first rewrites
 * the URL into a form java.net.URI can read, then reads the path and the query. It returns empty
 * for shapes it does not accept and wraps any parsing failure in a RuntimeException.
 */
package com.torneno.record.sources.external;

import com.torneno.rdbms.datasource.DatabaseType;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

public class MySqlExternalDatabaseConnectionPropertiesExtractor implements ExternalDatabaseConnectionPropertiesExtractor {

    private static final String SSL_MODE_QUERY_PARAM = "sslMode";

    @Override
    public Optional<ExternalDatabaseConnectionProperties> extract(String connectionUrl) {
        try {
            final URI uri = new URI(getNormalizedConnectionUrl(connectionUrl));
            String path = uri.getPath();

            // The leading "/" is dropped, so a path of "/sales" gives "sales". A path of just "/",
            // or no path at all, gives null.
            String databaseName = (path == null || path.length() <= 1) ? null : path.substring(1);
            if (databaseName == null) {
                return Optional.empty();
            }

            String query = uri.getQuery();
            String sslMode = "";

            // With no query string, sslMode stays the empty string.
            if (query != null && !query.isEmpty()) {
                String[] params = query.split("&");
                // Only a single query parameter is accepted. For example, "sslMode=REQUIRED&x=1"
                // splits into two parts and yields empty.
                if (params.length > 1) {
                    return Optional.empty();
                }

                // Splitting with a limit of 2 keeps any further "=" inside the value. The key is
                // compared case-insensitively, so "SSLMODE=REQUIRED" is also accepted.
                String[] pair = params[0].split("=", 2);
                if (!pair[0].equalsIgnoreCase(SSL_MODE_QUERY_PARAM)) {
                    return Optional.empty();
                }

                sslMode = pair[1];
            }

            // URI.getPort returns -1 when the URL has no port, and that value is passed through as
            // is. The extra-parameter map is always empty for MySQL.
            return Optional.of(new ExternalDatabaseConnectionProperties(
                    uri.getHost(),
                    uri.getPort(),
                    databaseName,
                    sslMode,
                    Map.of()
            ));

        } catch (Exception e) {
            // This also catches URISyntaxException from the URI constructor and rethrows it
            // unchecked, so callers see no checked exception.
            throw new RuntimeException("Error parsing connection URL", e);
        }
    }

    @Override
    public boolean isDatabaseSupported(DatabaseType databaseType) {
        return DatabaseType.MARIADB.equals(databaseType) ||
                DatabaseType.MYSQL.equals(databaseType) ||
                DatabaseType.AURORA_MYSQL.equals(databaseType);
    }

    // Strips the "jdbc:" prefix and rewrites "mysql:aws:" to "mysql:" so the URL can be parsed as a URI
    private static String getNormalizedConnectionUrl(final String connectionUrl) {
        String normalizedConnectionUrl = connectionUrl.startsWith("jdbc:") ?
                connectionUrl.substring("jdbc:".length()) :
                connectionUrl;

        if (normalizedConnectionUrl.startsWith("mysql:aws:")) {
            normalizedConnectionUrl = "mysql:" + normalizedConnectionUrl.substring("mysql:aws:".length());
        }

        return normalizedConnectionUrl;
    }
}
