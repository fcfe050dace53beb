/*
 * Read-only view of a field config's id, name, source reference and related record field uuid.
 */
package com.torneno.record.domain;

/**
 * The read-only view of a record type's field config (user filter).
 */
public interface ReadOnlyFieldCfg {
  Long getId();

  String getName();

  String getSourceRef();

  /** The uuid of the related record's field that the filter uses, or null. */
  String getRelatedRecordFieldUuid();
}
