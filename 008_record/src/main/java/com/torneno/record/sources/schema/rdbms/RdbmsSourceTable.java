/*
 * Describes a relational table with its schema name, optionally as a synonym naming another table
 * and the synonym's schema. Whether it is a synonym is worked out from the stored target name
 * rather than kept as a flag. It is a public synonym only when it is a synonym and the synonym
 * schema is exactly "PUBLIC". Equality and hashing add the three extra names to the superclass's.
 */
package com.torneno.record.sources.schema.rdbms;

import com.torneno.record.sources.schema.SourceTable;

import java.util.Objects;

public final class RdbmsSourceTable extends SourceTable {

  static final String PUBLIC_SYNONYM_SCHEMA = "PUBLIC";

  private final String tableSchemaName;
  private final String synonymTargetTableName;
  private final String synonymSchemaName;

  public RdbmsSourceTable(String name, String displayName, String tableSchemaName) {
    // Leaves both synonym fields null, so isSynonym returns false for tables built this way.
    this(name, displayName, tableSchemaName, null, null);
  }

  public RdbmsSourceTable(
      String name,
      String displayName,
      String tableSchemaName,
      String synonymTargetTableName,
      String synonymSchemaName
  ) {
    super(name, displayName);
    this.tableSchemaName = tableSchemaName;
    this.synonymTargetTableName = synonymTargetTableName;
    this.synonymSchemaName = synonymSchemaName;
  }

  public String getTableSchemaName() {
    return tableSchemaName;
  }

  public String getSynonymTargetTableName() {
    return synonymTargetTableName;
  }

  public String getSynonymSchemaName() {
    return synonymSchemaName;
  }

  public boolean isSynonym() {
    // Only the target name decides this: a table with a synonym schema but no target name is still
    // not a synonym.
    return synonymTargetTableName != null;
  }

  public boolean isPublicSynonym() {
    // The match is case-sensitive, so "public" gives false. A null synonym schema also gives false
    // without a NullPointerException, because the constant is the receiver.
    return isSynonym() && PUBLIC_SYNONYM_SCHEMA.equals(synonymSchemaName);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }

    RdbmsSourceTable that = (RdbmsSourceTable) o;
    // Objects.equals treats two nulls as equal, so two non-synonym tables compare equal when their
    // base values and schema names match.
    return Objects.equals(tableSchemaName, that.tableSchemaName)
        && Objects.equals(synonymTargetTableName, that.synonymTargetTableName)
        && Objects.equals(synonymSchemaName, that.synonymSchemaName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), tableSchemaName, synonymTargetTableName,
        synonymSchemaName);
  }
}
