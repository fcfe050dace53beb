/*
 * Describes one relational-database column as a source field. It adds a numeric SQL type code and
 * a foreign-key flag to the shared field data passed up to SourceField, and its equality and
 * hashing build on the superclass's.
 */
package com.torneno.record.sources.schema.rdbms;

import com.torneno.record.sources.schema.SourceField;

import java.util.List;
import java.util.Objects;

public final class RdbmsSourceField extends SourceField {
  /**
   * Numeric type code, kept beside the textual sqlTypeName that goes to the superclass.
   */
  private final int sqlType;
  private final boolean isForeignKey;

  public RdbmsSourceField(
      String name,
      int sqlType,
      String sqlTypeName,
      boolean isPrimaryKey,
      boolean isUnique,
      boolean isForeignKey,
      List<Long> interchangeableAppianTypeIds,
      Long recommendedAppianTypeId
  ) {
    // Passes false for rollingSyncSupportedIndex, so fields built with this constructor never
    // report that flag.
    this(name, sqlType, sqlTypeName, isPrimaryKey, isUnique, isForeignKey, false,
        interchangeableAppianTypeIds, recommendedAppianTypeId);
  }

  public RdbmsSourceField(
      String name,
      int sqlType,
      String sqlTypeName,
      boolean isPrimaryKey,
      boolean isUnique,
      boolean isForeignKey,
      boolean rollingSyncSupportedIndex,
      List<Long> interchangeableAppianTypeIds,
      Long recommendedAppianTypeId) {
    super(name, sqlTypeName, isPrimaryKey, isUnique, rollingSyncSupportedIndex,
        interchangeableAppianTypeIds, recommendedAppianTypeId);
    this.sqlType = sqlType;
    this.isForeignKey = isForeignKey;
  }

  public int getSqlType() {
    return sqlType;
  }

  public boolean isForeignKey() {
    return isForeignKey;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // Requires the exact same class, so a plain SourceField with the same base values is never
    // equal to this one.
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    if (!super.equals(other)) {
      return false;
    }

    RdbmsSourceField that = (RdbmsSourceField) other;
    return sqlType == that.sqlType &&
        isForeignKey == that.isForeignKey();
  }

  @Override
  public int hashCode() {
    // Folds in super.hashCode so that two fields equal under equals, which also checks
    // super.equals, get equal hashes.
    return Objects.hash(super.hashCode(), sqlType, isForeignKey);
  }
}
