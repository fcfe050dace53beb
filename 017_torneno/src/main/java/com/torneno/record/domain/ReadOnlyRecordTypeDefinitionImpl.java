/*
 * Wraps a loaded record type row together with its source, relationships, list actions, security
 * rules and events config into one immutable read-only definition. The constructor copies every
 * list once, and each getter either delegates to the record type row or returns a copy made then,
 * so later edits to the row's lists or the caller's lists are not seen. Lookups by uuid or id scan
 * those copies in order and return the first match. The only state set after building is the
 * replica metadata, which starts null. Equality and hashing use only the record type's id and
 * uuid.
 */
package com.torneno.record.domain;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.KnownRecordType;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.refs.RecordsReplicaDataType;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * The definition of a record type as the sync, query and write code reads it, assembled from its
 * stored parts: the record type row (names, source type, feature bits and sync settings, dashboards
 * and related actions), its source with the source and custom fields, its relationships, record
 * list actions, record-level security rules and events config. A record type is synced when its
 * source type is the replica's. The parts are loaded before it is built, so it reads no storage.
 */
public class ReadOnlyRecordTypeDefinitionImpl implements ReadOnlyRecordTypeDefinition, SupportsReplicatedRecordType {
  private final RecordType recordType;
  private final ReadOnlyRecordSource source;
  /**
   * Copies taken in the constructor; they keep the order of the lists given or held by the record
   * type at that moment.
   */
  private final ImmutableList<ReadOnlyRecordRelationship> relationships;
  private final ImmutableList<ReadOnlyRecordAction> listActions;
  private final ImmutableList<ReadOnlyRelatedAction> relatedActions;
  private final ImmutableList<ReadOnlyDetailViewCfg> detailViews;
  private final ImmutableList<ReadOnlyRecordLevelSecurity> securityCfgs;
  private final ReadOnlyRecordEventsCfg eventsCfg;
  /**
   * The one mutable field: null until setReplicaMetadata is called, and not part of equality.
   */
  private ReplicaMetadata replicaMetadata;

  /**
   * @param source the record type's source, or null when it has none
   * @param securityCfgs the record-level security rules, in their order
   * @param eventsCfg the events config whose base record type this is, or null
   */
  public ReadOnlyRecordTypeDefinitionImpl(RecordType recordType, ReadOnlyRecordSource source,
      List<? extends ReadOnlyRecordRelationship> relationships, List<? extends ReadOnlyRecordAction> listActions,
      List<? extends ReadOnlyRecordLevelSecurity> securityCfgs, ReadOnlyRecordEventsCfg eventsCfg) {
    // The record type is required; source and eventsCfg may be null and are stored as given.
    this.recordType = Objects.requireNonNull(recordType, "recordType");
    this.source = source;
    // ImmutableList.copyOf throws NullPointerException for a null list or any null element, so
    // callers must pass lists (possibly empty) without nulls.
    this.relationships = ImmutableList.copyOf(relationships);
    this.listActions = ImmutableList.copyOf(listActions);
    // Related actions and dashboards come from the record type itself, read once here.
    this.relatedActions = ImmutableList.copyOf(recordType.getRelatedActionCfgs());
    this.detailViews = ImmutableList.copyOf(recordType.getDetailViewCfgs());
    this.securityCfgs = ImmutableList.copyOf(securityCfgs);
    this.eventsCfg = eventsCfg;
  }

  @Override
  public Long getId() {
    return recordType.getId();
  }

  @Override
  public String getUuid() {
    return recordType.getUuid();
  }

  @Override
  public String getUrlStub() {
    return recordType.getUrlStub();
  }

  @Override
  public String getName() {
    return recordType.getName();
  }

  @Override
  public String getPluralName() {
    return recordType.getPluralName();
  }

  @Override
  public String getDescription() {
    return recordType.getDescription();
  }

  @Override
  public QName getSourceType() {
    return recordType.getSourceType();
  }

  /** Whether the record type's data is synced, i.e. its source type is the replica's. */
  @Override
  @Deprecated
  public boolean getIsReplicaEnabled() {
    // Deprecated; true only when the source type equals the replica's QName, so a null source type
    // gives false.
    return RecordsReplicaDataType.QNAME.equals(getSourceType());
  }

  @Override
  public boolean getIsVisibleInDataFabric() {
    return recordType.getIsVisibleInDataFabric();
  }

  @Override
  public long getEnabledFeatures() {
    return recordType.getEnabledFeatures();
  }

  /** The source as stored on the record type, else the uuid of the synced source. */
  @Override
  public String getSourceUuid() {
    String sourceUuid = recordType.getSourceUuid();
    // The stored value wins: stored "abc" gives "abc"; stored null with a source whose uuid is
    // "xyz" gives "xyz"; stored null and no source gives null.
    return sourceUuid != null || source == null ? sourceUuid : source.getSourceUuid();
  }

  @Override
  public boolean getUsesRollingSyncLimit() {
    return recordType.getUsesRollingSyncLimit();
  }

  @Override
  public boolean getUsesRecoverySync() {
    return recordType.getUsesRecoverySync();
  }

  @Override
  public boolean getIsScheduledIndexingEnabled() {
    return recordType.getIsScheduledIndexingEnabled();
  }

  /**
   * A record type made of documents: one (other than the system documents record type) whose source
   * is the documents data source.
   */
  @Override
  public boolean isDocumentRecordType() {
    KnownRecordType documents = KnownRecordType.DOCUMENTS_RECORD_TYPE;
    // Uses the source object's uuid, not getSourceUuid, so a uuid stored only on the record type
    // is not considered here.
    String sourceUuid = source == null ? null : source.getSourceUuid();
    // Suffix match against the documents source uuid, excluding the system documents record type
    // itself by its uuid; a null source uuid gives false.
    return sourceUuid != null && sourceUuid.endsWith(documents.getSourceExprUuid()) && !documents.getUuid().equals(getUuid());
  }

  @Override
  public ReadOnlyRecordSource getSourceConfiguration() {
    return source;
  }

  /** The source fields and custom fields, in order; empty without a source. */
  @Override
  public ImmutableList<ReadOnlyRecordSourceField> getRecordFieldsReadOnly() {
    // Without a source this is an empty list, so field lookups below find nothing rather than
    // failing.
    return source == null ? ImmutableList.of() : source.getSourceAndCustomFieldsReadOnly();
  }

  @Override
  public List<RecordSourceField> getRecordFields() {
    // Builds a new mutable list on each call, so callers may change it without touching the
    // definition.
    List<RecordSourceField> fields = new ArrayList<>();
    for (ReadOnlyRecordSourceField f : getRecordFieldsReadOnly()) {
      // Requires every field to be a RecordSourceField; any other implementation makes this cast
      // throw ClassCastException.
      fields.add((RecordSourceField) f);
    }
    return fields;
  }

  @Override
  public Optional<ReadOnlyRecordSourceField> getReadOnlyRecordFieldByUuid(String fieldUuid) {
    // Returns the first field in source-then-custom order whose uuid equals the argument;
    // Objects.equals lets a null uuid match a field with a null uuid.
    return getRecordFieldsReadOnly().stream().filter(f -> Objects.equals(f.getUuid(), fieldUuid)).findFirst();
  }

  /** The field that identifies records, or null. */
  @Override
  public ReadOnlyRecordSourceField getRecordIdSourceField() {
    // Null both when there is no source and when the source has no record id field.
    return source == null ? null : source.getRecordIdSourceField();
  }

  @Override
  public ImmutableList<ReadOnlyRecordRelationship> getRecordRelationshipCfgsReadOnly() {
    return relationships;
  }

  @Override
  public Optional<ReadOnlyRecordRelationship> getReadOnlyRecordRelationshipByUuid(String relationshipUuid) {
    // First relationship in stored order with the given uuid, or empty when none matches.
    return relationships.stream().filter(r -> Objects.equals(r.getUuid(), relationshipUuid)).findFirst();
  }

  @Override
  public ImmutableList<ReadOnlyRecordAction> getRecordListActionCfgsReadOnly() {
    return listActions;
  }

  @Override
  public ImmutableList<ReadOnlyRelatedAction> getRelatedActionCfgsReadOnly() {
    return relatedActions;
  }

  /** The related action with the id, or null. */
  @Override
  public ReadOnlyRecordAction getRelatedActionCfg(long relatedActionCfgId) {
    // Skips actions whose id is null (e.g. not yet saved); the Long is unboxed to compare numbers,
    // and null is returned when nothing matches.
    return relatedActions.stream().filter(a -> a.getId() != null && a.getId() == relatedActionCfgId).findFirst().orElse(null);
  }

  /** The record list action or related action with the uuid. */
  @Override
  public ReadOnlyRecordAction getRecordAction(String recordActionUuid) throws ObjectNotFoundException {
    // List actions are searched before related actions, so if both hold the same uuid the list
    // action is returned.
    for (List<? extends ReadOnlyRecordAction> actions : List.of(listActions, relatedActions)) {
      for (ReadOnlyRecordAction action : actions) {
        if (Objects.equals(action.getUuid(), recordActionUuid)) {
          return action;
        }
      }
    }
    // No match in either list raises ObjectNotFoundException carrying the uuid, rather than
    // returning null as the id lookup does.
    throw new ObjectNotFoundException(recordActionUuid, ErrorCode.GENERIC_ERROR, recordActionUuid);
  }

  @Override
  public ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly() {
    return securityCfgs;
  }

  @Override
  public ImmutableList<ReadOnlyDetailViewCfg> getDetailViewCfgsReadOnly() {
    return detailViews;
  }

  @Override
  public ReadOnlyRecordEventsCfg getRecordEventsCfgReadOnly() {
    return eventsCfg;
  }

  @Override
  public ReplicaMetadata getReplicaMetadata() {
    return replicaMetadata;
  }

  @Override
  public void setReplicaMetadata(ReplicaMetadata replicaMetadata) {
    // Overwrites any earlier value; the instance is otherwise immutable, so this is the only
    // change it can undergo after construction.
    this.replicaMetadata = replicaMetadata;
  }

  @Override
  public boolean equals(Object o) {
    // Two definitions are equal when id and uuid match, whatever their source, actions or
    // metadata; both ids null with equal uuids also count as equal.
    return o instanceof ReadOnlyRecordTypeDefinitionImpl && Objects.equals(getId(), ((ReadOnlyRecordTypeDefinitionImpl) o).getId())
        && Objects.equals(getUuid(), ((ReadOnlyRecordTypeDefinitionImpl) o).getUuid());
  }

  @Override
  public int hashCode() {
    // Hashes the same id and uuid that equals compares, keeping equal definitions in the same hash
    // bucket.
    return Objects.hash(getId(), getUuid());
  }

  @Override
  public String toString() {
    return "RecordTypeDefinition[id=" + getId() + ", uuid=" + getUuid() + ", name=" + getName() + "]";
  }
}
