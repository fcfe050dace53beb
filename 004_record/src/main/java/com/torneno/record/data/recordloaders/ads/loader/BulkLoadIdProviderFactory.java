/*
 * Creates a provider of primary key values for bulk load from a read-only record type, its load
 * context and the triggering replica load event.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

public interface BulkLoadIdProviderFactory {

  ProvidesIdsForBulkLoad get(SupportsReadOnlyReplicatedRecordType readOnlyRecordType, ReplicaLoadContext replicaLoadContext, ReplicaLoadEvent replicaLoadEvent);
}
