/*
 * Adds feature bits, source uuid and url stub to the read-only replicated record type view used by
 * sync and query code.
 */
package com.torneno.record.domain;

/**
 * A record type definition as the sync, query and field code reads it.
 */
public interface ReadOnlyRecordTypeDefinition extends SupportsReadOnlyReplicatedRecordType {
  /** The bits of {@link RecordTypeEnabledFeatures} enabled for this type. */
  long getEnabledFeatures();

  /** The uuid (or qualified name) of the source the type's records come from. */
  String getSourceUuid();

  String getUrlStub();
}
