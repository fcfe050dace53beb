/*
 * Holds the ordered list of field-to-ADS-attribute mappings for a replica, plus an optional
 * is-live attribute UUID. A field-UUID-to-ADS-UUID map is built lazily from the list on first
 * lookup and cached. Both methods that change the list clear that cache, so the next read rebuilds
 * it. The map keeps the list's order, and building it throws IllegalStateException if two entries
 * share a field UUID. Custom id attributes are found by filtering the list, and the first one
 * serves as the record id attribute.
 */
package com.torneno.record.domain;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class RecordReplicaAttributesMetadata implements ReplicaAttributesMetadata {

  /**
   * Insertion order matters: it sets the order of the cached map and of getCustomIdAttrsAdsUuids,
   * whose first element becomes the record id attribute.
   */
  private List<RecordFieldAdsMetadata> recordFieldAdsMetadataList;
  private String isLiveAdsAttributeUuid;

  /**
   * This map is calculated as needed from the {@link #recordFieldAdsMetadataList}
   */
  private transient Map<String, String> recordFieldToAdsUuidMap;

  /**
   * numberOfFields only presizes the list; it does not limit how many entries can be added.
   */
  public RecordReplicaAttributesMetadata(int numberOfFields) {
    recordFieldAdsMetadataList = new ArrayList<>(numberOfFields);
  }

  public void addRecordFieldAdsMetadata(String fieldUuid, String adsUuid) {
    addRecordFieldAdsMetadata(fieldUuid, adsUuid, false);
  }

  @Override
  public void addRecordFieldAdsMetadata(String fieldUuid, String adsUuid, boolean isCustomIdAttr) {
    RecordFieldAdsMetadata recordFieldAdsMetadata = new RecordFieldAdsMetadata(fieldUuid, adsUuid, isCustomIdAttr);
    recordFieldAdsMetadataList.add(recordFieldAdsMetadata);
    // Drops the cached map so the new entry appears on the next lookup.
    recordFieldToAdsUuidMap = null;
  }

  /**
   * Returns the backing list itself, unlike the read-only variant below, which copies it.
   */
  public List<? extends ReadOnlyRecordFieldAdsMetadata> getRecordFieldAdsMetadataList() {
    return recordFieldAdsMetadataList;
  }

  @Override
  public ImmutableList<ReadOnlyRecordFieldAdsMetadata> getRecordFieldAdsMetadataListReadOnly() {
    return ImmutableList.copyOf(recordFieldAdsMetadataList);
  }

  @Override
  public void setRecordFieldAdsMetadataList(List<? extends ReadOnlyRecordFieldAdsMetadata> recordFieldAdsMetadataList) {
    //noinspection unchecked
    this.recordFieldAdsMetadataList = (List<RecordFieldAdsMetadata>) recordFieldAdsMetadataList;
    // Keeps the caller's list itself rather than a copy, so later changes to that list show
    // through here.
    recordFieldToAdsUuidMap = null;
  }

  @Override
  public String getIsLiveAdsAttributeUuid() {
    return isLiveAdsAttributeUuid;
  }

  @Override
  public void setIsLiveAdsAttributeUuid(String isLiveAdsAttributeUuid) {
    this.isLiveAdsAttributeUuid = isLiveAdsAttributeUuid;
  }

  public ImmutableList<String> getCustomIdAttrsAdsUuids() {
    return ImmutableList.copyOf(
        recordFieldAdsMetadataList.stream()
            .filter(ReadOnlyRecordFieldAdsMetadata::isCustomIdAttr)
            .map(ReadOnlyRecordFieldAdsMetadata::getAdsAttributeUuid)
            .collect(Collectors.toList())
    );
  }

  @Override
  public Optional<String> getRecordIdAdsAttributeUuid() {
    ImmutableList<String> recordIdAttrsAdsUuids = getCustomIdAttrsAdsUuids();
    // With no custom id attribute the record id is absent; with several, for example [a, b], only
    // a is returned.
    if (recordIdAttrsAdsUuids.isEmpty()) {
      return Optional.empty();
    }

    return Optional.of(recordIdAttrsAdsUuids.get(0));
  }

  @Override
  public String getAdsUuidByFieldUuid(String fieldUuid) {
    initializeRecordFieldToAdsUuidsMapIfEmpty();
    return recordFieldToAdsUuidMap.get(fieldUuid);
  }

  /**
   * @return a copy list of all the ads attribute uuids where the list order does not
   * hold significant meaning.
   */
  @Override
  public ImmutableCollection<String> getAllAdsUuids() {
    initializeRecordFieldToAdsUuidsMapIfEmpty();
    // The extra slot leaves room for the is-live UUID, which is appended last when it is set.
    List<String> adsUuids = new ArrayList<>(recordFieldToAdsUuidMap.size() + 1);
    adsUuids.addAll(recordFieldToAdsUuidMap.values());
    if (isLiveAdsAttributeUuid != null) {
      adsUuids.add(isLiveAdsAttributeUuid);
    }

    return ImmutableList.copyOf(adsUuids);
  }

  /**
   * Order of uuids in this map follows the order of the record field metadata list.
   */
  public ImmutableMap<String, String> getRecordFieldUuidToAdsUuidMap() {
    initializeRecordFieldToAdsUuidsMapIfEmpty();
    return ImmutableMap.copyOf(recordFieldToAdsUuidMap);
  }

  private void initializeRecordFieldToAdsUuidsMapIfEmpty() {
    if (recordFieldToAdsUuidMap == null) {
      recordFieldToAdsUuidMap = recordFieldAdsMetadataList.stream().collect(
          toLinkedHashMap(ReadOnlyRecordFieldAdsMetadata::getFieldUuid, ReadOnlyRecordFieldAdsMetadata::getAdsAttributeUuid));
    }
  }

  private static <T, K, U> Collector<T, ?, Map<K, U>> toLinkedHashMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper) {
    // The merge function runs only on a repeated key and always throws; its argument u is the
    // value already stored, an ADS UUID, not the repeated field UUID.
    return Collectors.toMap(keyMapper, valueMapper,
        (u, v) -> {
          throw new IllegalStateException(String.format("Duplicate key %s", u)); // NOSONAR
        },
        LinkedHashMap::new
    );
  }

  @Override
  public boolean equals(Object o) {
    // Compares the lists element by element, so the same mappings in a different order are not
    // equal, and the cached map plays no part.
    return o instanceof RecordReplicaAttributesMetadata
        && ((RecordReplicaAttributesMetadata) o).getRecordFieldAdsMetadataList().equals(recordFieldAdsMetadataList)
        && Objects.equals(((ReplicaAttributesMetadata) o).getIsLiveAdsAttributeUuid(), isLiveAdsAttributeUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordFieldAdsMetadataList, isLiveAdsAttributeUuid);
  }
}
