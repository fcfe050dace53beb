/*
 * Gives a read-only view of a replicated record type, returned through read-only types or
 * immutable lists. It covers identity, names, the source configuration and its fields,
 * relationships, actions, record-level security, detail views, record events and sync flags.
 */
package com.torneno.record.domain;

import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recordlevelsecurity.ReadOnlyRecordLevelSecurity;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

import javax.xml.namespace.QName;

public interface SupportsReadOnlyReplicatedRecordType extends RecordTypeUniqueIdentifier{

  /**
   * This redeclares getId from RecordTypeUniqueIdentifier with the same signature, so one
   * implementation satisfies both.
   */
  Long getId();

  @Deprecated
  boolean getIsReplicaEnabled();

  boolean getIsVisibleInDataFabric();

  String getName();

  String getPluralName();

  String getDescription();

  ReadOnlyRecordSource getSourceConfiguration();

  ImmutableList<ReadOnlyRecordSourceField> getRecordFieldsReadOnly();

  Optional<ReadOnlyRecordSourceField> getReadOnlyRecordFieldByUuid(String fieldUuid);

  ReadOnlyRecordSourceField getRecordIdSourceField();

  ImmutableList<ReadOnlyRecordRelationship> getRecordRelationshipCfgsReadOnly();

  ImmutableList<ReadOnlyRecordAction> getRecordListActionCfgsReadOnly();

  ImmutableList<ReadOnlyRelatedAction> getRelatedActionCfgsReadOnly();

  /**
   * The uuid lookups above return Optional on a miss, and getRecordAction declares
   * ObjectNotFoundException. This lookup takes a long id and declares neither, so its result on a
   * miss is not fixed by the interface.
   */
  ReadOnlyRecordAction getRelatedActionCfg(long relatedActionCfgId);

  ImmutableList<ReadOnlyRecordLevelSecurity> getRecordLevelSecurityCfgsReadOnly();

  ImmutableList<ReadOnlyDetailViewCfg> getDetailViewCfgsReadOnly();

  ReadOnlyRecordEventsCfg getRecordEventsCfgReadOnly();

  Optional<ReadOnlyRecordRelationship> getReadOnlyRecordRelationshipByUuid(String relationshipUuid);

  ReadOnlyRecordAction getRecordAction(String recordActionUuid) throws ObjectNotFoundException;

  boolean getUsesRollingSyncLimit();

  boolean getUsesRecoverySync();

  boolean getIsScheduledIndexingEnabled();

  boolean isDocumentRecordType();

  QName getSourceType();
}
