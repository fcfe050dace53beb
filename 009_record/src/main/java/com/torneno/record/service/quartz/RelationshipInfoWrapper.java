/*
 * Pairs one relationship with an owning record type UUID and derives the qualified data-store
 * attribute names of its source and target join fields. The two attribute ids stay null until
 * setAttrAdsIdFromMap looks both names up in a name-to-id map; after that, the getters return the
 * looked-up values.
 */
package com.torneno.record.service.quartz;

import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

/** Holds a relationship together with the ADS attribute ids of its source and target fields. */
@VisibleForTesting
class RelationshipInfoWrapper {
  private final String recordTypeUuid;
  private Long sourceAttrAdsId;
  private Long targetAttrAdsId;
  private final String sourceFieldUuid;
  private final String targetFieldUuid;
  private final ReadOnlyRecordRelationship relationship;

  RelationshipInfoWrapper(String recordTypeUuid, ReadOnlyRecordRelationship relationship) {
    this.recordTypeUuid = recordTypeUuid;
    this.relationship = relationship;
    this.sourceAttrAdsId = null;
    this.targetAttrAdsId = null;
    this.sourceFieldUuid = relationship.getSourceRecordTypeFieldUuid();
    this.targetFieldUuid = relationship.getTargetRecordTypeFieldUuid();
  }

  String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  Long getSourceAttrAdsId() {
    return sourceAttrAdsId;
  }

  Long getTargetAttrAdsId() {
    return targetAttrAdsId;
  }

  String getSourceFieldUuid() {
    return sourceFieldUuid;
  }

  String getTargetFieldUuid() {
    return targetFieldUuid;
  }

  ReadOnlyRecordRelationship getRelationship() {
    return relationship;
  }

  /**
   * The source name is built from the wrapper's own record type UUID rather than from the
   * relationship, while the target name uses the relationship's target record type UUID.
   */
  String getSourceAttrQualifiedName() {
    return SyncSchemaHelper.qualifiedAdsAttributeName(
        recordTypeUuid, relationship.getSourceRecordTypeFieldUuid());
  }

  String getTargetAttrQualifiedName() {
    return SyncSchemaHelper.qualifiedAdsAttributeName(
        relationship.getTargetRecordTypeUuid(), relationship.getTargetRecordTypeFieldUuid());
  }

  /**
   * A name missing from the map leaves that id null. Returning this lets the call be chained, for
   * example inside a stream map step.
   */
  RelationshipInfoWrapper setAttrAdsIdFromMap(Map<String, Long> adsNameToIdMap) {
    this.sourceAttrAdsId = adsNameToIdMap.get(getSourceAttrQualifiedName());
    this.targetAttrAdsId = adsNameToIdMap.get(getTargetAttrQualifiedName());

    return this;
  }
}
