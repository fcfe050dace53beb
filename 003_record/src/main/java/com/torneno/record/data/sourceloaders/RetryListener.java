/*
 * Records each batch retry outcome through the metrics logger, tagging every entry with the source
 * type, subtype and load context fixed at construction. The retry loop in BingeRetryHelper calls
 * retrySucceeded when an attempt returns a result and retryFailed when an attempt fails with a
 * RetryException cause. It calls maxRetriesExceeded once, after the allowed attempts are used up.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;

/**
 * Listener class that holds the logic to run within the retry while loop of the
 *  {@link BingeRetryHelper#retryLoop} method
 */
final class RetryListener {

  private final RecordSourceType recordSourceType;
  private final RecordSourceSubType recordSourceSubType;
  private final ReplicaLoadContext replicaLoadContext;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;

  RetryListener(RecordSourceType recordSourceType,
                RecordSourceSubType recordSourceSubType,
                ReplicaLoadContext replicaLoadContext,
                RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
    this.recordSourceType = recordSourceType;
    this.recordSourceSubType = recordSourceSubType;
    this.replicaLoadContext = replicaLoadContext;
    this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
  }

  /**
   * The last two flags encode the outcome: true,false here; false,false for one failed attempt;
   * false,true when retries are exhausted.
   */
  void retrySucceeded(boolean forRead) {
    recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext, forRead, true, false);
  }

  void retryFailed(boolean forRead) {
    recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext, forRead, false, false);
  }

  void maxRetriesExceeded(boolean forRead) {
    recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext, forRead, false, true);
  }
}
