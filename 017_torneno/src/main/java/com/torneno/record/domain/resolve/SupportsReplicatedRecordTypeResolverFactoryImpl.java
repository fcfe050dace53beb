/*
 * Hands out resolvers that share one lookup but each keep their own cache of resolved record
 * types, so nothing cached during one query reaches another.
 */
package com.torneno.record.domain.resolve;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

/** Gives a new resolver for each query or walk, reading record types through the lookup. */
public class SupportsReplicatedRecordTypeResolverFactoryImpl implements SupportsReplicatedRecordTypeResolverFactory {
  private final ReplicatedRecordTypeLookup lookup;

  public SupportsReplicatedRecordTypeResolverFactoryImpl(ReplicatedRecordTypeLookup lookup) {
    this.lookup = lookup;
  }

  @Override
  public SupportsReplicatedRecordTypeResolver get() {
    // Starts with an empty cache, so every uuid goes through the lookup on first use.
    return new SupportsReplicatedRecordTypeResolverImpl(lookup);
  }

  /** A resolver that resolves the record type's own uuid to the given definition. */
  @Override
  public SupportsReplicatedRecordTypeResolver get(SupportsReadOnlyReplicatedRecordType recordType) {
    return new SupportsReplicatedRecordTypeResolverImpl(lookup, recordType);
  }
}
