/*
 * Represents a relational source table as "table@dataSource", built either from its two parts or
 * by parsing that string. A data source name without "/" counts as a connected-system database.
 * parse throws the recorded parse error, while safeParse returns the object with the error kept.
 */
package com.torneno.record.sources.systemconnector.rdbms;

import com.torneno.record.sources.urn.RootSourceTableUrn;

import java.util.Arrays;

public class RdbmsSourceTableUrn extends RootSourceTableUrn {

  public static final String DELIMITER = "@";

  public static final String JDBC_DELIMITER = "/";

  private String tableName;

  private String dataSourceName;

  private boolean isConnectedSystemDatabase;

  public RdbmsSourceTableUrn(String tableName, String dataSourceName) {
    this.tableName = tableName;
    this.dataSourceName = dataSourceName;
    // A null data source gives false; for example "jdbc/app" gives false and "salesDb" gives true.
    this.isConnectedSystemDatabase =
        dataSourceName != null && !dataSourceName.contains(JDBC_DELIMITER);
  }

  /**
   * The base constructor calls the overridden initializeFromUrnString before this body runs. These
   * fields must therefore have no initializers, or they would overwrite the parsed values.
   */
  public RdbmsSourceTableUrn(String sourceUrn) {
    super(sourceUrn);
  }

  public static RdbmsSourceTableUrn parse(String sourceUrn) {
    RdbmsSourceTableUrn urn = safeParse(sourceUrn);
    if (urn.getParseError() != null) {
      throw urn.getParseError();
    }
    return urn;
  }

  public static RdbmsSourceTableUrn safeParse(String sourceUrn) {
    return new RdbmsSourceTableUrn(sourceUrn);
  }

  @Override
  public String getTableName() {
    return this.tableName;
  }

  @Override
  public String getSourceSystemKey() {
    return this.dataSourceName;
  }

  public boolean isConnectedSystemDatabase() {
    return this.isConnectedSystemDatabase;
  }

  @Override
  protected RuntimeException initializeFromUrnString(String urn) {
    String[] urnParts = urn == null ? new String[0] : urn.split(DELIMITER);
    // split drops trailing empty strings, so "t@" yields one part and "a@b@c" yields three, and
    // both are rejected. "@ds" yields two parts, but its empty first part is caught here.
    if (urnParts.length != 2 || Arrays.stream(urnParts).anyMatch(String::isEmpty)) {
      return new IllegalArgumentException("RDBMS record source UUID is invalid: " + urn);
    }
    this.tableName = urnParts[0];
    this.dataSourceName = urnParts[1];
    this.isConnectedSystemDatabase = !dataSourceName.contains(JDBC_DELIMITER);
    return null;
  }

  @Override
  public String toString() {
    return String.format("%s%s%s", tableName, DELIMITER, dataSourceName);
  }
}
