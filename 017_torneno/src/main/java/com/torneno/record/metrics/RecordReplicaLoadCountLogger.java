/*
 * Counts replica load events per ReplicaLoadCause: rows and cells fetched from sources against
 * rows and cells loaded, retried, aborted and failed loads, and updated primary keys processed.
 * Errors loading records with Binge are the exception, since they are counted by a cause string.
 */
package com.torneno.record.metrics;

import com.torneno.record.service.ReplicaLoadCause;

/**
 * Prometheus counters for replica loads, labelled by load cause (see
 * RecordReplicaLoadCountLoggerImpl).
 */
public interface RecordReplicaLoadCountLogger {
  void logLoadedRecordDataDimensions(long rowsLoaded, long cellsLoaded, ReplicaLoadCause replicaLoadCause);

  void logFetchedRecordDataDimensions(long rowsReadFromSources, long cellsReadFromSources, ReplicaLoadCause replicaLoadCause);

  void logRetriedReplicaLoad(ReplicaLoadCause replicaLoadCause);

  void logAbortedReplicaLoad(ReplicaLoadCause replicaLoadCause);

  void logFailedReplicaLoad(ReplicaLoadCause replicaLoadCause);

  void logUpdatedPrimaryKeysProcessed(long numUpdatedPrimaryKeys, ReplicaLoadCause replicaLoadCause);

  void logErrorsLoadingRecordsWithBinge(String cause);
}
