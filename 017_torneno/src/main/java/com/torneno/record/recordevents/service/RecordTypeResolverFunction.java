/*
 * A lookup from a record type uuid to its record type that may throw any exception, so lambdas can
 * wrap checked lookups.
 */
package com.torneno.record.recordevents.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Resolves a record type by uuid for the record events validation. Any failure counts as the
 * record type not being found.
 */
@FunctionalInterface
public interface RecordTypeResolverFunction {
  SupportsReadOnlyReplicatedRecordType resolve(String recordTypeUuid) throws Exception;
}
