package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;

import java.util.List;

/**
 * Provides record source fields marked as the record Key field and the record source fields
 * whose UUID matches a SyncFilterExpression Relationship's source record type field's UUID
 * The fields are calculated once during construction and stored in a field
 **/
public class IdAndJoinFieldProvider extends ReplicaLoadTargetFieldsProvider {

  private RelatedRecordSyncFilterService recordSyncFilterService;

  public IdAndJoinFieldProvider(
      SupportsReadOnlyReplicatedRecordType recordTypeDefinition, RelatedRecordSyncFilterService recordSyncFilterService) {
    this.recordSyncFilterService = recordSyncFilterService;
    // Must run after recordSyncFilterService is assigned, because calculateFields uses it.
    // Validation exceptions from the filter service escape this constructor, so no provider is
    // built.
    fields = calculateFields(recordTypeDefinition.getSourceConfiguration());
  }

  protected List<ReadOnlyRecordSourceField> calculateFields(ReadOnlyRecordSource readOnlyRecordSource) {
    List<RelatedRecordSyncFilter> relatedRecordSyncFilterConfigs =
        recordSyncFilterService.getValidatedRelatedRecordSyncConfigs(readOnlyRecordSource);

    List<String> relationshipSourceFieldUuids = relatedRecordSyncFilterConfigs
        .stream()
        .map(relatedRecordSyncFilter -> relatedRecordSyncFilter
            .getRelationship()
            .getSourceRecordTypeFieldUuid()
        )
        .toList();

    // Only plain source fields are scanned, not custom fields. A field that is both the record ID
    // and a relationship join field appears once.
    return readOnlyRecordSource
        .getSourceFieldsReadOnly()
        .stream()
        .filter(field -> field.getIsRecordId() || relationshipSourceFieldUuids.contains(field.getUuid()))
        .toList();
  }
}
