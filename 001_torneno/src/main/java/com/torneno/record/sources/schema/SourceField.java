/*
 * Describes one datasource column: its name, source type string, primary-key, uniqueness and
 * rolling-sync index flags, interchangeable type ids and a recommended type id. All fields are set
 * once in the constructor. Equality and hashing use all seven, so two descriptions match only when
 * every field matches.
 */
package com.torneno.record.sources.schema;

import java.util.List;
import java.util.Objects;

public class SourceField {
  private final String name;
  private final String sourceFieldType;
  private final boolean isPrimaryKey;
  private final boolean isUnique;
  private final boolean rollingSyncSupportedIndex;
  /**
   * Kept as the list passed in, and the getter returns that same list.
   */
  private final List<Long> interchangeableAppianTypeIds;
  private final Long recommendedAppianTypeId;

  /**
   * Shorter form that passes false for rollingSyncSupportedIndex. For example, ("id", "INT", true,
   * true, ids, 1L) gives rolling-sync support false.
   */
  public SourceField(
      String name, String sourceFieldType, boolean isPrimaryKey, boolean isUnique,
      List<Long> interchangeableAppianTypeIds, Long recommendedAppianTypeId) {
    this(name, sourceFieldType, isPrimaryKey, isUnique, false, interchangeableAppianTypeIds, recommendedAppianTypeId);
  }

  public SourceField(
      String name, String sourceFieldType, boolean isPrimaryKey, boolean isUnique,
      boolean rollingSyncSupportedIndex, List<Long> interchangeableAppianTypeIds, Long recommendedAppianTypeId) {
    this.name = name;
    this.sourceFieldType = sourceFieldType;
    this.isPrimaryKey = isPrimaryKey;
    this.isUnique = isUnique;
    this.rollingSyncSupportedIndex = rollingSyncSupportedIndex;
    this.interchangeableAppianTypeIds = interchangeableAppianTypeIds;
    this.recommendedAppianTypeId = recommendedAppianTypeId;
  }

  public String getName() {
    return name;
  }

  public String getSourceFieldType() {
    return sourceFieldType;
  }

  public boolean isPrimaryKey() {
    return isPrimaryKey;
  }

  public boolean isUnique() {
    return isUnique;
  }

  public boolean isRollingSyncSupportedIndex() {
    return rollingSyncSupportedIndex;
  }

  public List<Long> getInterchangeableAppianTypeIds() {
    return interchangeableAppianTypeIds;
  }

  public Long getRecommendedAppianTypeId() {
    return recommendedAppianTypeId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares runtime classes, so a subclass object never equals a plain SourceField even when
    // every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SourceField that = (SourceField) o;
    return isPrimaryKey == that.isPrimaryKey &&
        isUnique == that.isUnique &&
        rollingSyncSupportedIndex == that.rollingSyncSupportedIndex &&
        Objects.equals(name, that.name) &&
        Objects.equals(sourceFieldType, that.sourceFieldType) &&
        Objects.equals(interchangeableAppianTypeIds, that.interchangeableAppianTypeIds) &&
        Objects.equals(recommendedAppianTypeId, that.recommendedAppianTypeId);
  }

  /**
   * Hashes the same seven fields that equals compares, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hash(name, sourceFieldType, isPrimaryKey, isUnique, rollingSyncSupportedIndex, interchangeableAppianTypeIds, recommendedAppianTypeId);
  }
}
