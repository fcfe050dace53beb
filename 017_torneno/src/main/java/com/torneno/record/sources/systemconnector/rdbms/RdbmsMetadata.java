/*
 * Holds the database type and version of a source as an immutable value. It is read once from JDBC
 * metadata, or built from values the caller already knows. Equal type and version give equal
 * objects, so an instance can serve as a map key.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.rdbms.datasource.DatabaseType;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Objects;

/**
 * What the connectors and query builders need to know about a source database, read once from
 * its JDBC metadata so that it outlives the connection.
 */
public final class RdbmsMetadata {
  private final DatabaseType databaseType;
  private final int majorVersion;
  private final int minorVersion;

  /**
   * @throws SQLException if the metadata cannot be read
   * @throws IllegalArgumentException if the database is of no known type
   */
  public RdbmsMetadata(DatabaseMetaData jdbcMetadata) throws SQLException {
    // Java evaluates arguments left to right, so an unknown database fails in detectType before
    // either version is read.
    this(detectType(jdbcMetadata), jdbcMetadata.getDatabaseMajorVersion(), jdbcMetadata.getDatabaseMinorVersion());
  }

  public RdbmsMetadata(DatabaseType databaseType, int majorVersion, int minorVersion) {
    // A null type is refused here. The versions take any int, with no check.
    this.databaseType = Objects.requireNonNull(databaseType, "databaseType");
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
  }

  private static DatabaseType detectType(DatabaseMetaData jdbcMetadata) throws SQLException {
    String productName = jdbcMetadata.getDatabaseProductName();
    String driverName = jdbcMetadata.getDriverName();
    // Product and driver names together pick the type. Null means the pair matches no known type
    // and is turned into the exception below.
    DatabaseType type = DatabaseType.getDatabaseType(productName, driverName);
    if (type == null) {
      throw new IllegalArgumentException("Unsupported database: " + productName + " (driver " + driverName + ")");
    }
    return type;
  }

  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RdbmsMetadata)) {
      return false;
    }
    RdbmsMetadata that = (RdbmsMetadata) o;
    // The type is compared with ==, that is, by reference.
    return databaseType == that.databaseType && majorVersion == that.majorVersion && minorVersion == that.minorVersion;
  }

  @Override
  public int hashCode() {
    return Objects.hash(databaseType, majorVersion, minorVersion);
  }

  @Override
  public String toString() {
    // Type 12.4 reads as the type's own text followed by " 12.4".
    return databaseType + " " + majorVersion + "." + minorVersion;
  }
}
