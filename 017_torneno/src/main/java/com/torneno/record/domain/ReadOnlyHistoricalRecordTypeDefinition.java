/*
 * Read-only view of one saved record type definition version, its author and creation time.
 */
package com.torneno.record.domain;

import java.util.Date;

/**
 * One saved version of a record type definition. The versions of one record type share its uuid.
 */
public interface ReadOnlyHistoricalRecordTypeDefinition {
  Long getId();

  /** The uuid of the record type this is a version of. */
  String getUuid();

  /**
   * The id of the record type this version was saved for.
   */
  Long getRecordTypeId();

  String getName();

  /** The saved definition, serialized. */
  String getDefinition();

  String getCreatedBy();

  Date getCreatedAt();
}
