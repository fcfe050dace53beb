/*
 * Feeds batch retry outcomes into replica load metrics, tagging each with the source type, source
 * subtype and load context fixed at construction. Each of the three callbacks passes the
 * read/write flag on unchanged and encodes its outcome in the last two booleans of logBatchRetry.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;

public final class BatchRetryListener implements RetryListener {
    private final RecordSourceType recordSourceType;
    private final RecordSourceSubType recordSourceSubType;
    private final ReplicaLoadContext replicaLoadContext;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;


    public BatchRetryListener(RecordSourceType recordSourceType,
                              RecordSourceSubType recordSourceSubType,
                              ReplicaLoadContext replicaLoadContext,
                              RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger) {
        this.recordSourceType = recordSourceType;
        this.recordSourceSubType = recordSourceSubType;
        this.replicaLoadContext = replicaLoadContext;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
    }

    @Override
    public void retrySucceeded(boolean forRead) {
        // Succeeded true and max-exceeded false: one retry produced a result.
        recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext,
                forRead, true, false);
    }

    @Override
    public void retryFailed(boolean forRead) {
        // Both flags false: a single retry failed but more may follow.
        recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext,
                forRead,false, false);
    }

    @Override
    public void maxRetriesExceeded(boolean forRead) {
        // Succeeded false and max-exceeded true: retrying stopped because the limit was reached.
        recordReplicaLoadMetricsLogger.logBatchRetry(recordSourceType, recordSourceSubType, replicaLoadContext,
                forRead,false, true);
    }
}
