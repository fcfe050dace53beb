/*
 * Validates a record type's events config against the types it references, through a resolver, and
 * reports a ValidationCode on failure.
 */
package com.torneno.recordevents;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordevents.service.RecordTypeResolverFunction;
import com.torneno.record.recordevents.service.ValidationCode;

import java.util.Optional;

/**
 * Checks a record type's events config against the record types, relationships and fields it
 * names. An empty result means valid.
 */
public interface RecordEventsCfgValidator {
  /**
   * resolverFn looks up the referenced record types. The result is empty when every reference
   * checks out, and otherwise holds the first problem found as a code.
   */
  Optional<ValidationCode> validate(SupportsReadOnlyReplicatedRecordType baseRecordWithEventCfg,
      RecordTypeResolverFunction resolverFn);

  /** Like {@link #validate}, run as the administrator so that every referenced type can be read. */
  Optional<ValidationCode> validateWithAdminPrivileges(SupportsReadOnlyReplicatedRecordType baseRecordWithEventCfg,
      RecordTypeResolverFunction resolverFn);
}
