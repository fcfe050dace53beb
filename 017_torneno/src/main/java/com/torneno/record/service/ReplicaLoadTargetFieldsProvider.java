/*
 * Base class whose subclasses supply calculateFields and store the chosen fields in the shared
 * fields list, which both public methods read.
 */
package com.torneno.record.service;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides the record source fields that a sync loads into the synced data. Subclasses pick the
 * fields from the record source once, in their constructor, and store them in {@link #fields}.
 */
public abstract class ReplicaLoadTargetFieldsProvider {
  /**
   * Starts empty, so both methods give empty lists until a subclass assigns it; getFields hands
   * out this list itself, not a copy.
   */
  protected List<ReadOnlyRecordSourceField> fields = Collections.emptyList();

  protected abstract List<ReadOnlyRecordSourceField> calculateFields(ReadOnlyRecordSource readOnlyRecordSource);

  public List<ReadOnlyRecordSourceField> getFields() {
    return fields;
  }

  /**
   * The source column names of the fields, in field order.
   *
   * @param includeCustomFields whether write-time custom fields, which have no source column, are
   *     included; false gives the columns to read from the source
   */
  public List<String> getSourceFieldNames(boolean includeCustomFields) {
    // For fields a, b and c where b is custom, false gives the source names of a and c, and true
    // gives all three in field order.
    return fields.stream()
        .filter(field -> includeCustomFields || !field.getIsCustomField())
        .map(ReadOnlyRecordSourceField::getSourceFieldName)
        .collect(Collectors.toList());
  }
}
