/*
 * Holds the parts of a connection URL. The query parameters are kept immutable, and
 * formattedQueryParams writes them in a fixed order.
 */
package com.torneno.record.sources.external;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The connection properties read from a source database's connection URL.
 *
 * @param port null or -1 when the URL names no port
 * @param queryParams further connection parameters, by keyword
 */
public record ExternalDatabaseConnectionProperties(String host, Integer port, String databaseName, String sslMode,
    Map<String, String> queryParams) {

  public ExternalDatabaseConnectionProperties {
    // A null map becomes an empty one, and Map.copyOf makes later changes to the caller's map
    // invisible here. Map.copyOf throws on null keys or values.
    queryParams = queryParams == null ? Map.of() : Map.copyOf(queryParams);
  }

  /** The query parameters as space-separated keyword=value pairs, sorted by keyword; empty if none. */
  public String formattedQueryParams() {
    // The TreeMap sorts by key, so {sslmode=require, connect_timeout=10} gives "connect_timeout=10
    // sslmode=require".
    return new TreeMap<>(queryParams).entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue())
        .collect(Collectors.joining(" "));
  }
}
