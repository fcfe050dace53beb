/*
 * Lists the supported databases with their display names and detects one from metadata names by
 * case-insensitive substring tests in a fixed order.
 */
package com.torneno.rdbms.datasource;

import java.util.Locale;

/**
 * The relational databases that the platform and record sources run on.
 */
public enum DatabaseType {
  MYSQL("MySQL"),
  MARIADB("MariaDB"),
  AURORA_MYSQL("Aurora MySQL"),
  POSTGRESQL("PostgreSQL"),
  ORACLE("Oracle"),
  SQLSERVER("SQL Server"),
  DB2("DB2");

  private final String displayName;

  DatabaseType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Detects the type from the JDBC metadata's product and driver names. Returns null when neither
   * names a known database.
   */
  public static DatabaseType getDatabaseType(String productName, String driverName) {
    // Null names count as empty, so two nulls give null rather than an exception; Locale.ROOT
    // keeps lowercasing independent of the default locale.
    String p = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
    String d = driverName == null ? "" : driverName.toLowerCase(Locale.ROOT);
    // Order matters: postgres is tested first, and product "MySQL" with a driver containing
    // "mariadb" gives MARIADB, because the mariadb and aurora tests run before the mysql one.
    if (p.contains("postgres")) {
      return POSTGRESQL;
    } else if (p.contains("mariadb") || d.contains("mariadb")) {
      return MARIADB;
    } else if (p.contains("aurora") || d.contains("aurora")) {
      return AURORA_MYSQL;
    } else if (p.contains("mysql")) {
      return MYSQL;
    } else if (p.contains("oracle")) {
      return ORACLE;
    } else if (p.contains("sql server") || d.contains("sqlserver")) {
      return SQLSERVER;
    } else if (p.contains("db2")) {
      return DB2;
    }
    return null;
  }
}
