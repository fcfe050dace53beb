/*
 * Builds BulkLoadController instances from a replica-load operation support and an
 * AdsWriteServiceSupplier; one overload also takes a set of target relational tables.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.write.AdsWriteServiceSupplier;

import java.util.Set;

public interface BulkLoadControllerFactory {

  BulkLoadController get(RecordReplicaLoadOperationSupport replicaLoadOperationSupport, AdsWriteServiceSupplier adsWriteServiceSupplier);

  /**
   * Target tables are typed as Object, so any element type compiles.
   */
  BulkLoadController get(RecordReplicaLoadOperationSupport replicaLoadOperationSupport, Set<Object> targetRelationalTables, AdsWriteServiceSupplier adsWriteServiceSupplier);
}
