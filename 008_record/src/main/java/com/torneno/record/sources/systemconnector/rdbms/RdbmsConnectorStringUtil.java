package com.torneno.record.sources.systemconnector.rdbms;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

final class RdbmsConnectorStringUtil {

  private RdbmsConnectorStringUtil() {}

  /**
   * Escapes two wildcard characters for use in SQL search-patterns. Note that this does not
   * generalize - you will likely not handle all wildcards needed for every DB this way, so make
   * sure to consult your DB's docs for details/warnings about which wildcards should be escaped.
   *
   * @param metaData metaData from DB-connection
   * @param name name to escape
   * @return escaped name
   */
  public static String escapeSqlWildcards(final DatabaseMetaData metaData, final String name)
      throws SQLException {
    // Null is returned as null, with no escaping.
    if (name == null) {
      return null;
    }

    // The escape string comes from the driver, so escaped output differs between databases.
    String escapeString = metaData.getSearchStringEscape();

    // With escape string "\", "MY_TABLE%" becomes "MY\_TABLE\%".
    String updatedName = escapeWildcard(name, "_", escapeString);
    return escapeWildcard(updatedName, "%", escapeString);
  }

  private static String escapeWildcard(final String original, final String wildcard,
      final String escapeString) {
    return original.replace(wildcard, escapeString + wildcard);
  }

}
