/*
 * Routes each captured query record to one of two write buffers. Records from the design origin go
 * to the immediate write service while the design toggle is on, and every other record goes to the
 * scheduled one. The toggle is read on each call, so flipping it redirects later records without a
 * restart.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings("EI_EXPOSE_REP2")
public class QueryMonitoringEnqueuerImpl implements QueryMonitoringEnqueuer {

    private final QueryMonitoringScheduledWriteService scheduledWriteService;

    private final QueryMonitoringImmediateWriteService immediateWriteService;

    private final QueryPerformanceMonitorToggleConfiguration toggleConfiguration;

    public QueryMonitoringEnqueuerImpl(QueryMonitoringScheduledWriteService scheduledWriteService, QueryMonitoringImmediateWriteService immediateWriteService, QueryPerformanceMonitorToggleConfiguration toggleConfiguration) {
        this.scheduledWriteService = scheduledWriteService;
        this.immediateWriteService = immediateWriteService;
        this.toggleConfiguration = toggleConfiguration;
    }

    /**
     * The choice reads the summary's origin, so the metadata must carry a summary.
     */
    public void enqueue(RecordQueryMetadata recordQueryMetadata) {
        if (QueryMonitoringUtils.isImmediateWrite(toggleConfiguration, recordQueryMetadata.getSummary().getQueryOrigin())) {
            immediateWriteService.enqueueToBuffer(recordQueryMetadata);
        } else {
            scheduledWriteService.enqueueToBuffer(recordQueryMetadata);
        }
    }
}
