package com.torneno.record.data.recordloaders;

/**
 * The operation support of a bulk (binge) load into the replica: the same conversions as
 * {@link RecordReplicaLoadOperationSupport}, bound to one bulk load, whose write services take
 * it from {@link com.torneno.record.data.write.WriteServiceFactory}.
 */
public interface RecordReplicaBulkLoadOperationSupport extends RecordReplicaLoadOperationSupport {
}
