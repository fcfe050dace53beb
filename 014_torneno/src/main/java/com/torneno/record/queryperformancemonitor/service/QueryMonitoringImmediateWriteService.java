/*
 * Persists the buffered design-origin records the enqueuer routes here, on a one-thread executor
 * at an interval read from the custom property config. Each persist is wrapped in a debug tracing
 * span. The buffer, the admin-context persist and shutdown come from the base write service; this
 * class only picks the interval and the span name. The interval is read when the schedule is set,
 * not on each run.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.monitoring.prometheus.MonitoredScheduledThreadPoolExecutor;
import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorCustomPropertyConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

public class QueryMonitoringImmediateWriteService extends QueryMonitoringWriteService {

    public QueryMonitoringImmediateWriteService(QueryMonitorWriteBuffer writeBuffer,
                                                QueryPerformanceMonitorToggleConfiguration toggleConfig,
                                                QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
                                                SpringSecurityContext springSecurityContext,
                                                SafeTracer tracer,
                                                RecordsProductMetricsAggregatedDataCollector productMetricsCollector) {
        // The supplier builds a one-thread monitored pool named after this class. The base
        // constructor calls it once, and setWriteSchedule calls it again.
        super(writeBuffer, toggleConfig, customPropertyConfig, springSecurityContext, tracer, productMetricsCollector,
                () -> MonitoredScheduledThreadPoolExecutor.newMonitoredScheduledThreadPool(1, "QueryMonitoringImmediateWriteService"));
    }

    /**
     * Takes the executor supplier from the caller, so every executor this service creates comes
     * from it.
     */
    @VisibleForTesting
    public QueryMonitoringImmediateWriteService(QueryMonitorWriteBuffer writeBuffer,
                                                QueryPerformanceMonitorToggleConfiguration toggleConfig,
                                                QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
                                                SpringSecurityContext springSecurityContext,
                                                SafeTracer tracer,
                                                RecordsProductMetricsAggregatedDataCollector productMetricsCollector,
                                                Supplier<ScheduledExecutorService> executorServiceSupplier) {
        super(writeBuffer, toggleConfig, customPropertyConfig, springSecurityContext, tracer, productMetricsCollector, executorServiceSupplier);
    }

    @Override
    protected void persistData() {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("QueryMonitoringImmediateWriteService#persistData")) {
            super.persistData();
        }
    }

    @Override
    protected void setWriteSchedule() {
        // This runs from the base constructor, so the executor obtained there is shut down and
        // replaced by one on the immediate interval. The null check covers a supplier that
        // returned null.
        if (writeExecutorService != null) {
            writeExecutorService.shutdown();
        }
        writeExecutorService = instantiateExecutorServiceWithDelay(customPropertyConfig.getQueryPerformanceMonitorImmediateWriteIntervalMs());
    }
}
