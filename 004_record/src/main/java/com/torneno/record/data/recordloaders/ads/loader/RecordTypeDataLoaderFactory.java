/*
 * Creates a record type data loader, which runs bulk or incremental sync, for one read-only record
 * type, its load context and a replica load event.
 */
package com.torneno.record.data.recordloaders.ads.loader;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

public interface RecordTypeDataLoaderFactory {

  RecordTypeDataLoader get(SupportsReadOnlyReplicatedRecordType readOnlyRecordType, ReplicaLoadContext replicaLoadContext, ReplicaLoadEvent replicaLoadEvent);
}
