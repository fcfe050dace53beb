package com.torneno.record.service;

import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides record source fields not marked as query time custom fields
 * The fields are calculated once during construction and stored in a field
 */
public class PersistedToAdsFieldProvider extends ReplicaLoadTargetFieldsProvider{

  public PersistedToAdsFieldProvider(ReadOnlyRecordSource readOnlyRecordSource) {
    // The fields are computed once here, so later changes to the record source are not reflected.
    this.fields = calculateFields(readOnlyRecordSource);
  }

  protected List<ReadOnlyRecordSourceField> calculateFields(ReadOnlyRecordSource readOnlyRecordSource) {
    // Source and custom fields are both kept; only query-time custom fields are dropped.
    return readOnlyRecordSource.getSourceAndCustomFieldsReadOnly().stream()
        .filter(field -> !AdsRecordQueryUtils.isQueryTimeCustomField(field))
        .collect(Collectors.toList());
  }
}
