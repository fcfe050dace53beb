/*
 * Immutable pairing of a record field UUID with its ADS attribute UUID, plus a flag marking a
 * custom id attribute. Equality compares all three values, but the hash uses only the two UUIDs,
 * so equal objects share a hash.
 */
package com.torneno.record.domain;

import java.util.Objects;

public class RecordFieldAdsMetadata implements ReadOnlyRecordFieldAdsMetadata {
  private final String fieldUuid;
  private final String adsAttributeUuid;
  private final boolean isCustomIdAttr;

  public RecordFieldAdsMetadata(String fieldUuid, String adsAttributeUuid, boolean isCustomIdAttr) {
    this.fieldUuid = fieldUuid;
    this.adsAttributeUuid = adsAttributeUuid;
    this.isCustomIdAttr = isCustomIdAttr;
  }

  @Override
  public String getFieldUuid() {
    return fieldUuid;
  }

  @Override
  public String getAdsAttributeUuid() {
    return adsAttributeUuid;
  }

  @Override
  public boolean isCustomIdAttr() {
    return isCustomIdAttr;
  }

  @Override
  public boolean equals(Object o) {
    // Calls equals on this object's own UUIDs, so both must be non-null here.
    return o instanceof RecordFieldAdsMetadata &&
        fieldUuid.equals(((RecordFieldAdsMetadata) o).getFieldUuid()) &&
        adsAttributeUuid.equals(((RecordFieldAdsMetadata) o).getAdsAttributeUuid()) &&
        isCustomIdAttr == ((RecordFieldAdsMetadata) o).isCustomIdAttr();
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldUuid, adsAttributeUuid);
  }
}
