/*
 * Strips the "jdbc:" prefix and lets java.net.URI split the rest. The scheme, host and database
 * path are checked, and then the query is split into key=value pairs. A malformed URL throws,
 * while a URL of the wrong shape gives empty.
 */
package com.torneno.record.sources.external;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.torneno.rdbms.datasource.DatabaseType;

/**
 * Parses PostgreSQL JDBC URLs (jdbc:postgresql://host[:port]/database[?key=value&amp;...]) into
 * connection properties for {@link PostgresExternalDatabaseBuilder}: the query parameters become
 * connection keywords, sslmode also the SSL mode. A URL without a host or a database gives none.
 */
public class PostgresExternalDatabaseConnectionPropertiesExtractor implements ExternalDatabaseConnectionPropertiesExtractor {
  /**
   * Removing this prefix is what makes the URI parser see "postgresql" as the scheme.
   */
  private static final String PREFIX = "jdbc:";

  @Override
  public Optional<ExternalDatabaseConnectionProperties> extract(String connectionUrl) {
    URI uri;
    try {
      uri = new URI(connectionUrl.startsWith(PREFIX) ? connectionUrl.substring(PREFIX.length()) : connectionUrl);
    } catch (URISyntaxException e) {
      // Text that is not a URI throws rather than returning empty.
      throw new RuntimeException("Error parsing connection URL", e);
    }
    String path = uri.getPath();
    // A path of "/" or an empty path names no database, so the URL is rejected.
    if (!"postgresql".equals(uri.getScheme()) || uri.getHost() == null || path == null || path.length() <= 1) {
      return Optional.empty();
    }
    Map<String, String> params = new LinkedHashMap<>();
    if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
      // For example, "sslmode=require&connect_timeout=10" gives two entries, kept in URL order.
      for (String param : uri.getQuery().split("&")) {
        String[] pair = param.split("=", 2);
        // A pair without "=" or with an empty key, such as "ssl" or "=x", rejects the whole URL.
        // An empty value such as "a=" is allowed.
        if (pair.length != 2 || pair[0].isEmpty()) {
          return Optional.empty();
        }
        // If a key repeats, the later value wins.
        params.put(pair[0], pair[1]);
      }
    }
    // getPort gives -1 when no port is named. Dropping the first character turns "/sales" into
    // "sales". An absent sslmode becomes "".
    return Optional.of(new ExternalDatabaseConnectionProperties(uri.getHost(), uri.getPort(), path.substring(1),
        params.getOrDefault("sslmode", ""), params));
  }

  @Override
  public boolean isDatabaseSupported(DatabaseType databaseType) {
    return DatabaseType.POSTGRESQL.equals(databaseType);
  }
}
