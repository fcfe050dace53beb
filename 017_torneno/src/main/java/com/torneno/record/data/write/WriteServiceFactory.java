package com.torneno.record.data.write;

import com.appian.data.client.DataClient;
import com.appian.data.client.api.TableRef;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

/**
 * Makes the suppliers of the write services that a sync's write side uses.
 */
public interface WriteServiceFactory {

  /** Writes straight into the given table (incremental loads write to the live table). */
  AdsWriteServiceSupplier get(ReplicaLoadEvent replicaLoadEvent, ReplicaLoadContext replicaLoadContext,
      DataClient dataClient, TableRef tableRef);

  /** Writes through the bulk load (binge) of the given operation support. */
  AdsWriteServiceSupplier get(ReplicaLoadEvent replicaLoadEvent, ReplicaLoadContext replicaLoadContext,
      RecordReplicaBulkLoadOperationSupport bulkLoadOperationSupport, DataClient dataClient);
}
