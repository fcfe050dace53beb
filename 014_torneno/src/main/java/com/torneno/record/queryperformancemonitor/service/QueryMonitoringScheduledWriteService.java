/*
 * Persists every buffered query record not routed to the immediate service, using two tasks on
 * separate executors from the same supplier. One task persists the buffer periodically: every 100
 * ms when the immediate-write toggle is on, and at the configured standard interval otherwise. The
 * other persists early once the buffer grows past a size limit. After each periodic persist the
 * toggle is re-read, and a change replaces the persist executor with one on the new interval. Both
 * executors are shut down together on destroy.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.monitoring.prometheus.MonitoredScheduledThreadPoolExecutor;
import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorCustomPropertyConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class QueryMonitoringScheduledWriteService extends QueryMonitoringWriteService {

    private static final Logger LOG = Logger.getLogger(QueryMonitoringScheduledWriteService.class);

    /**
     * True while the persist task runs on the 100 ms interval. It disables the early size-check
     * write and is compared with the toggle after each persist.
     */
    private boolean isWriteModeImmediate;

    /**
     * Kept apart from the persist executor, so replacing the persist schedule leaves the size
     * check running.
     */
    private final ScheduledExecutorService sizeCheckExecutorService;


    public QueryMonitoringScheduledWriteService(QueryMonitorWriteBuffer writeBuffer,
                                                QueryPerformanceMonitorToggleConfiguration toggleConfig,
                                                QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
                                                SpringSecurityContext springSecurityContext,
                                                SafeTracer tracer,
                                                RecordsProductMetricsAggregatedDataCollector productMetricsCollector) {
        this(writeBuffer, toggleConfig, customPropertyConfig, springSecurityContext, tracer, productMetricsCollector,
                () -> MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1, "QueryMonitoringScheduledWriteService"), false);
    }

    public QueryMonitoringScheduledWriteService(QueryMonitorWriteBuffer writeBuffer,
                                                QueryPerformanceMonitorToggleConfiguration toggleConfig,
                                                QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
                                                SpringSecurityContext springSecurityContext,
                                                SafeTracer tracer,
                                                RecordsProductMetricsAggregatedDataCollector productMetricsCollector,
                                                Supplier<ScheduledExecutorService> executorServiceSupplier,
                                                boolean isWriteModeImmediate) {
        super(writeBuffer, toggleConfig, customPropertyConfig, springSecurityContext, tracer, productMetricsCollector, executorServiceSupplier);
        // Overwrites the mode that setWriteSchedule stored while the base constructor ran. If it
        // now differs from the toggle, the next persist detects the mismatch and rebuilds the
        // schedule.
        this.isWriteModeImmediate = isWriteModeImmediate;
        this.sizeCheckExecutorService = executorServiceSupplier.get();
        // The first check runs at once, with a fixed delay after that.
        instantiateSizeCheckSchedule();
    }

    @Override
    protected void shutdownAllServices() {
        super.shutdownAllServices();
        sizeCheckExecutorService.shutdown();
    }

    @Override
    protected void setWriteSchedule() {
        boolean setImmediateWrites = toggleConfig.isQueryPerformanceMonitoringImmediateWriteEnabled();
        isWriteModeImmediate = setImmediateWrites;

        if (writeExecutorService != null) {
            writeExecutorService.shutdown();
        }
        writeExecutorService = instantiateExecutorServiceWithDelay(setImmediateWrites ?
                IMMEDIATE_INTERVAL_MS :
                customPropertyConfig.getQueryPerformanceMonitorStandardWriteScheduleIntervalMs());
    }

    @Override
    protected void persistData() {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitoringScheduledWriteService#persistData")) {
            super.persistData();
            // Runs on the persist executor's thread. Shutdown does not wait for termination, so
            // replacing that executor from inside its own task returns normally and the current
            // run completes.
            updateWriteScheduleIfNecessary();
        }
    }

    private void instantiateSizeCheckSchedule() {
        sizeCheckExecutorService.scheduleWithFixedDelay(
                logFailure(this::checkBufferSizeAndPersistIfNecessary, "Query monitoring buffer size check failed"),
                0L,
                customPropertyConfig.getQueryPerformanceMonitorBufferSizeCheckIntervalMs(),
                TimeUnit.MILLISECONDS);
    }

    private void checkBufferSizeAndPersistIfNecessary() {
        int numWaitingEntries = writeBuffer.getNumWaitingEntries();
        // Example: with a limit of 500, 501 waiting entries trigger a write and 500 do not. The
        // check is skipped in immediate mode, where the buffer is already persisted every 100 ms.
        if (!isWriteModeImmediate && numWaitingEntries > customPropertyConfig.getQueryPerformanceMonitorBufferSizeLimit()) {
            LOG.debug("QueryMonitorWriteBuffer size exceeded with size " + numWaitingEntries + "! Writing early");
            springSecurityContext.runAsAdmin(writeBuffer::persist);
            // Logs the count read before the persist, so entries added during the write are not
            // included.
            productMetricsCollector.logWithMetric("queryPerformanceMonitor.scheduledWriteService.bufferSizeLimitReachedRowsWritten", numWaitingEntries);
        }
    }

    private void updateWriteScheduleIfNecessary() {
        boolean immediateWriteEnabled = toggleConfig.isQueryPerformanceMonitoringImmediateWriteEnabled();
        // An unchanged toggle leaves the running schedule alone; only a change rebuilds the
        // executor.
        if (isWriteModeImmediate != immediateWriteEnabled) {
            LOG.debug("Switching QueryMonitor write schedule to " + (immediateWriteEnabled ? "IMMEDIATE" : "DELAYED"));
            setWriteSchedule();
        }
    }
}
