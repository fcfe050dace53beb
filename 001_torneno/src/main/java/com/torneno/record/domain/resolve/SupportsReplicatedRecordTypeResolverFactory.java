package com.torneno.record.domain.resolve;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Resolve instances of {@link SupportsReplicatedRecordTypeResolver} for
 * supports-replicated record types (a.k.a., record types with ADS tables).
 */
public interface SupportsReplicatedRecordTypeResolverFactory {
  /**
   * No record type is passed here, unlike the overload below.
   */
  public SupportsReplicatedRecordTypeResolver get();

  /**
   * Resolver picked using the given record type.
   */
  public SupportsReplicatedRecordTypeResolver get(SupportsReadOnlyReplicatedRecordType recordType);
}
