package com.torneno.record.customfields;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.appian.data.client.api.query.Property;

/**
 * Service to convert a custom field on a read-only record type source field to
 * either an {@link Property ADS property} or query filter {@link QuerySelectionNode}.
 */
public interface QueryTimeCustomFieldToQueryConverter {

  /**
   * Builds a {@link Property ADS property} for reading the custom field {@code fieldToRead}.
   *
   * @param toRecordType The record type that the custom field being read is configured on
   * @param recordTypeResolver Used for resolving other versions of the record type
   * @param fieldToRead The child custom field
   */
  Property buildAdsQueryForField(
      SupportsReadOnlyReplicatedRecordType toRecordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      ReadOnlyRecordSourceField fieldToRead);

  /**
   * Builds a query selection node for the custom field {@code fieldToRead}.
   *
   * @param toRecordType The record type that the custom field being read is configured on
   * @param recordTypeResolver Used for resolving other versions of the record type
   * @param fieldToRead The child custom field
   * @param newFilter Whether a new filter should be built
   */
  QuerySelectionNode buildQuerySelectionNode(
      SupportsReadOnlyReplicatedRecordType toRecordType,
      SupportsReplicatedRecordTypeResolver recordTypeResolver,
      ReadOnlyRecordSourceField fieldToRead,
      boolean newFilter);
}
