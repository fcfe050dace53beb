package com.torneno.record.domain;

import java.util.List;

/**
 * Mutable counterpart returned by ReplicaMetadata.getAttributesMetadataAsPojo and accepted back by
 * setAttributesMetadata.
 */
public interface ReplicaAttributesMetadata extends ReadOnlyRecordReplicaAttributesMetadata {
  /**
   * Adds {@code RecordFieldAdsMetadata} to the list representith
   * all record type fields in the replica.
   *
   * @param fieldUuid definition UUID of the record type field.
   * @param adsAttributeUuid definition UUID of the ADS column that represents it in this replica.
   */
  void addRecordFieldAdsMetadata(String fieldUuid, String adsAttributeUuid);

  /**
   * Adds {@code RecordFieldAdsMetadata} to the list representith
   * all record type fields in the replica.
   *
   * @param fieldUuid definition UUID of the record type field.
   * @param adsAttributeUuid definition UUID of the ADS column that represents it in this replica.
   * @param isCustomIdAttr See interface description.
   */
  void addRecordFieldAdsMetadata(String fieldUuid, String adsAttributeUuid, boolean isCustomIdAttr);

  /**
   * Setter for a list of {@code RecordFieldAdsMetadata} that represents
   * all record type fields in the replica.
   */
  void setRecordFieldAdsMetadataList(List<? extends ReadOnlyRecordFieldAdsMetadata> readOnlyRecordFieldAdsMetadataList);

  /**
   * Sets the UUID of the {@code isLive} ADS attribute for the replicated table.
   */
  void setIsLiveAdsAttributeUuid(String isLiveAdsAttributeUuid);

}
