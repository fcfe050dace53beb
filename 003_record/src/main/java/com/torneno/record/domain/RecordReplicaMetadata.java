/*
 * JPA entity holding one record type's replica state: load timings, view and security-policy
 * UUIDs, a detect-load-running entity reference and two attribute-metadata blocks. Each block is
 * persisted as a JSON string and parsed on demand into a transient object cache. The object-taking
 * setters serialize with Gson and then clear that cache, so the next read re-parses the stored
 * JSON. Copies, equality and hashing work only on the persisted fields.
 */
package com.torneno.record.domain;

import com.torneno.record.data.recordloaders.ads.IdAndUuid;
import com.torneno.suiteapi.type.Hidden;
import com.torneno.type.Id;
import com.torneno.type.external.IgnoreJpa;
import com.google.common.annotations.GwtCompatible;
import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

@Entity
@Hidden
@Table(name = RecordReplicaMetadata.TABLE_NAME)
@XmlTransient
@IgnoreJpa
@GwtCompatible
public final class RecordReplicaMetadata implements Id<Long>, ReplicaMetadata {
  public static final String TABLE_NAME = "record_replica_metadata";

  private static final long serialVersionUID = 1L;
  private Long id;
  private String recordTypeUuid;
  private String attributesMetadata;
  private String shadowAttributesMetadata;
  private Long replicaLastUpdatedMs;
  private Long lastLoadDurationMs;
  private String replicaViewUuid;
  private String shadowReplicaViewUuid;
  private String securityPolicyUuid;
  /**
   * Set as a pair with the UUID field by setDetectLoadRunningEntityIdAndUuid and read back as a
   * pair by getDetectLoadRunningEntityIdAndUuid.
   */
  private Long detectLoadRunningEntityId;
  private String detectLoadRunningEntityUuid;
  private String updatedPrimaryKeysAttributeUuid;

  // these are transient properties that can be saved back to attributesMetadata
  private transient RecordReplicaAttributesMetadata attributesMetadataAsPojo;
  /**
   * A null cache means "not parsed yet". Empty JSON also parses to null, so in that case every
   * read re-checks the string.
   */
  private transient ReplicaAttributesMetadata shadowAttributesMetadataAsPojo;

  public RecordReplicaMetadata() {}

  public RecordReplicaMetadata(Long id, String recordTypeUuid) {
    this.id = id;
    this.recordTypeUuid = recordTypeUuid;
  }

  /**
   * Copies every persisted field but neither transient cache, so the copy parses its own JSON on
   * first access and never shares a cached object with the source.
   */
  private RecordReplicaMetadata(ReadOnlyReplicaMetadata metadata) {
    this.id = metadata.getId();
    this.recordTypeUuid = metadata.getRecordTypeUuid();
    this.attributesMetadata = metadata.getAttributesMetadata();
    this.shadowAttributesMetadata = metadata.getShadowAttributesMetadata();
    this.lastLoadDurationMs = metadata.getLastLoadDurationMs();
    this.replicaLastUpdatedMs = metadata.getReplicaLastUpdatedMs();
    this.replicaViewUuid = metadata.getReplicaViewUuid();
    this.shadowReplicaViewUuid = metadata.getShadowReplicaViewUuid();
    this.securityPolicyUuid = metadata.getSecurityPolicyUuid();
    this.detectLoadRunningEntityId = metadata.getDetectLoadRunningEntityId();
    this.detectLoadRunningEntityUuid = metadata.getDetectLoadRunningEntityUuid();
    this.updatedPrimaryKeysAttributeUuid = metadata.getUpdatedPrimaryKeysAttributeUuid();
  }

  @javax.persistence.Id
  @Column(name = "id")
  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Column(name = "record_type_uuid")
  @Override
  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public void setRecordTypeUuid(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  @Column(name = "attributes_metadata", length = 65536)
  @Lob
  @Override
  public String getAttributesMetadata() {
    return attributesMetadata;
  }

  public void setAttributesMetadata(String attributesMetadata) {
    this.attributesMetadata = attributesMetadata;
  }

  @Transient
  @Override
  public ReplicaAttributesMetadata getAttributesMetadataAsPojo() {
    // Caches the parsed object and returns that same instance on later calls. Editing it changes
    // what later reads see, but the stored JSON changes only when the object is passed back
    // through setAttributesMetadata.
    if (attributesMetadataAsPojo == null) {
      attributesMetadataAsPojo = convertAttributesMetadataToPojo(attributesMetadata);
    }
    return attributesMetadataAsPojo;
  }

  @Transient
  @Override
  public ReadOnlyRecordReplicaAttributesMetadata getAttributesMetadataAsPojoReadOnly() {
    // can't really ensure read-only
    return getAttributesMetadataAsPojo();
  }

  @Override
  public void setAttributesMetadata(ReplicaAttributesMetadata attributesMetadata) {
    // A null argument stores null JSON. Otherwise the object is serialized with a fresh Gson
    // instance.
    setAttributesMetadata(attributesMetadata != null ? new Gson().toJson(attributesMetadata) : null);
    // The String setter leaves the cache alone, so it is cleared here. The next read then parses
    // the new JSON and returns a new object, not the one passed in.
    this.attributesMetadataAsPojo = null;
  }

  @Column(name = "shadow_attributes_metadata", length = 65536)
  @Lob
  @Override
  public String getShadowAttributesMetadata() {
    return shadowAttributesMetadata;
  }

  @Override
  public void setShadowAttributesMetadata(String shadowAttributesMetadata) {
    this.shadowAttributesMetadata = shadowAttributesMetadata;
  }

  @Transient
  public ReplicaAttributesMetadata getShadowAttributesMetadataAsPojo() {
    if (shadowAttributesMetadataAsPojo == null) {
      // Same lazy parse as the main block, reading the shadow JSON into its own cache.
      shadowAttributesMetadataAsPojo = convertAttributesMetadataToPojo(shadowAttributesMetadata);
    }
    return shadowAttributesMetadataAsPojo;
  }

  @Transient
  public ReadOnlyRecordReplicaAttributesMetadata getShadowAttributesMetadataAsPojoReadOnly() {
    // can't really ensure read-only
    return getShadowAttributesMetadataAsPojo();
  }

  public void setShadowAttributesMetadata(ReplicaAttributesMetadata shadowAttributesMetadata) {
    setShadowAttributesMetadata(
        shadowAttributesMetadata != null ? new Gson().toJson(shadowAttributesMetadata) : null);
    // Cleared for the same reason as the main cache: the String setter it calls does not
    // invalidate it.
    this.shadowAttributesMetadataAsPojo = null;
  }

  private RecordReplicaAttributesMetadata convertAttributesMetadataToPojo(
      String attributesMetadataJson) {
    // Both null and "" count as empty here and yield null rather than an object.
    if (StringUtils.isEmpty(attributesMetadataJson)) {
      return null;
    } else {
      // Both blocks are parsed into RecordReplicaAttributesMetadata, and a malformed string makes
      // Gson throw from the calling getter.
      return new Gson()
          .fromJson(attributesMetadataJson, RecordReplicaAttributesMetadata.class);
    }
  }

  @Column(name = "replica_last_updated_ms")
  @Override
  public Long getReplicaLastUpdatedMs() {
    return replicaLastUpdatedMs;
  }

  @Override
  public void setReplicaLastUpdatedMs(Long replicaLastUpdatedMs) {
    this.replicaLastUpdatedMs = replicaLastUpdatedMs;
  }

  @Column(name = "last_load_duration_ms")
  @Override
  public Long getLastLoadDurationMs() {
    return lastLoadDurationMs;
  }

  @Override
  public void setLastLoadDurationMs(Long lastLoadDurationMs) {
    this.lastLoadDurationMs = lastLoadDurationMs;
  }

  @Column(name = "replica_view_uuid")
  @Override
  public String getReplicaViewUuid() {
    return replicaViewUuid;
  }

  @Override
  public void setReplicaViewUuid(String replicaViewUuid) {
    this.replicaViewUuid = replicaViewUuid;
  }

  @Column(name = "shadow_replica_view_uuid")
  @Override
  public String getShadowReplicaViewUuid() {
    return shadowReplicaViewUuid;
  }

  @Override
  public void setShadowReplicaViewUuid(String shadowReplicaViewUuid) {
    this.shadowReplicaViewUuid = shadowReplicaViewUuid;
  }

  @Column(name = "security_policy_uuid")
  @Override
  public String getSecurityPolicyUuid() {
    return securityPolicyUuid;
  }

  @Override
  public void setSecurityPolicyUuid(String securityPolicyUuid) {
    this.securityPolicyUuid = securityPolicyUuid;
  }

  /**
   * The column names say "row" while the properties say "entity", so renaming either side must
   * keep the mapping.
   */
  @Column(name = "detect_load_running_row_id")
  @Override
  public Long getDetectLoadRunningEntityId() {
    return detectLoadRunningEntityId;
  }

  public void setDetectLoadRunningEntityId(Long detectLoadRunningEntityId) {
    this.detectLoadRunningEntityId = detectLoadRunningEntityId;
  }

  @Column(name = "detect_load_running_row_uuid")
  @Override
  public String getDetectLoadRunningEntityUuid() {
    return detectLoadRunningEntityUuid;
  }

  public void setDetectLoadRunningEntityUuid(String detectLoadRunningEntityUuid) {
    this.detectLoadRunningEntityUuid = detectLoadRunningEntityUuid;
  }

  /**
   * Stored in a column named after a queue, although the value held is an attribute UUID.
   */
  @Column(name = "updated_primary_keys_queue")
  @Override
  public String getUpdatedPrimaryKeysAttributeUuid() {
    return updatedPrimaryKeysAttributeUuid;
  }

  @Override
  public void setUpdatedPrimaryKeysAttributeUuid(String updatedPrimaryKeysAttributeUuid) {
    this.updatedPrimaryKeysAttributeUuid = updatedPrimaryKeysAttributeUuid;
  }

  @Transient
  @XmlTransient
  @Override
  public IdAndUuid getDetectLoadRunningEntityIdAndUuid() {
    // Builds a new pair on each call, and either part may be null when no entity is recorded.
    return new IdAndUuid(detectLoadRunningEntityId, detectLoadRunningEntityUuid);
  }

  @Override
  public void setDetectLoadRunningEntityIdAndUuid(IdAndUuid detectLoadRunningEntityIdAndUuid) {
    // The argument is dereferenced directly, so it must not be null. Each of its parts may still
    // be null.
    this.detectLoadRunningEntityId = detectLoadRunningEntityIdAndUuid.getId();
    this.detectLoadRunningEntityUuid = detectLoadRunningEntityIdAndUuid.getUuid();
  }

  @Transient
  @XmlTransient
  @Override
  public Set<String> getAllSchemaObjectUuids() {
    // Needs attributes metadata to be present, since the parsed object is used without a null
    // check. Example: ADS UUIDs {a, b}, view v, policy null gives {a, b, v}. The HashSet drops
    // duplicates, and shadow metadata and the shadow view are not included.
    Set<String> adsUuids = new HashSet<>(getAttributesMetadataAsPojo().getAllAdsUuids());
    if (this.replicaViewUuid != null) {
      adsUuids.add(this.replicaViewUuid);
    }
    if (this.securityPolicyUuid != null) {
      adsUuids.add(this.securityPolicyUuid);
    }
    return adsUuids;
  }

  @Transient
  @XmlTransient
  @Override
  public String getRecordIdAdsAttributeUuid() {
    // Unlike getAllSchemaObjectUuids, this tolerates missing metadata: empty JSON or an absent
    // UUID both yield null.
    return Optional.ofNullable(getAttributesMetadataAsPojo())
        .flatMap(ReadOnlyRecordReplicaAttributesMetadata::getRecordIdAdsAttributeUuid)
        .orElse(null);
  }

  @Transient
  public ImmutableSet<String> getAllSchemaObjectUuidsReadOnly() {
    // Takes a snapshot, so later changes to this entity are not reflected in the returned set.
    return ImmutableSet.copyOf(getAllSchemaObjectUuids());
  }

  @Override
  public RecordReplicaMetadata createEditableCopy() {
    // Goes through the private copy constructor, so the copy starts with empty caches.
    return new RecordReplicaMetadata(this);
  }

  /**
   * Clears load results, both metadata blocks with their caches, and the view, policy and
   * updated-keys UUIDs. The id, record type UUID and detect-load-running pair are kept.
   */
  public void reset() {
    lastLoadDurationMs = null;
    replicaLastUpdatedMs = null;
    attributesMetadata = null;
    attributesMetadataAsPojo = null;
    shadowAttributesMetadata = null;
    shadowAttributesMetadataAsPojo = null;
    replicaViewUuid = null;
    shadowReplicaViewUuid = null;
    securityPolicyUuid = null;
    updatedPrimaryKeysAttributeUuid = null;
  }

  @Override
  public boolean equals(Object o) {
    // Compares every persisted field except id, and neither transient cache, so two rows with
    // equal content but different ids are equal.
    if (this == o) {
      return true;
    }
    // The getClass test only matters in principle, since the class is final and cannot be
    // subclassed.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RecordReplicaMetadata that = (RecordReplicaMetadata) o;
    // Metadata blocks are compared as JSON text, so the same content serialized with a different
    // field order counts as unequal.
    return Objects.equals(attributesMetadata, that.attributesMetadata) &&
        Objects.equals(shadowAttributesMetadata, that.shadowAttributesMetadata) &&
        Objects.equals(replicaLastUpdatedMs, that.replicaLastUpdatedMs) &&
        Objects.equals(lastLoadDurationMs, that.lastLoadDurationMs) &&
        Objects.equals(replicaViewUuid, that.replicaViewUuid) &&
        Objects.equals(shadowReplicaViewUuid, that.shadowReplicaViewUuid) &&
        Objects.equals(securityPolicyUuid, that.securityPolicyUuid) &&
        Objects.equals(detectLoadRunningEntityId, that.detectLoadRunningEntityId) &&
        Objects.equals(detectLoadRunningEntityUuid, that.detectLoadRunningEntityUuid) &&
        Objects.equals(updatedPrimaryKeysAttributeUuid, that.updatedPrimaryKeysAttributeUuid) &&
        Objects.equals(recordTypeUuid, that.recordTypeUuid);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, id excluded, so a field added to one method
    // must be added to the other. Mutating any of these fields changes the hash of an instance
    // already placed in a hash-based collection.
    return Objects.hash(attributesMetadata,
        shadowAttributesMetadata,
        replicaLastUpdatedMs,
        lastLoadDurationMs,
        replicaViewUuid,
        shadowReplicaViewUuid,
        securityPolicyUuid,
        detectLoadRunningEntityId,
        detectLoadRunningEntityUuid,
        updatedPrimaryKeysAttributeUuid,
        recordTypeUuid);
  }
}
