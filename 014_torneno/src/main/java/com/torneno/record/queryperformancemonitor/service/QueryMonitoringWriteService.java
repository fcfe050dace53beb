/*
 * Base for the periodic writers that drain a query-monitoring buffer into storage. Callers'
 * threads enqueue records into the shared buffer. A scheduled executor calls persistData, which
 * runs the buffer's persist under the admin security context. The constructor takes a first
 * executor and then calls the subclass's setWriteSchedule, which picks the interval and may swap
 * the executor; subclass fields are not yet assigned at that point. On bean destruction the
 * executors are shut down.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.monitoring.RecordsProductMetricsAggregatedDataCollector;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorCustomPropertyConfig;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

@SuppressFBWarnings("EI_EXPOSE_REP2")
public abstract class QueryMonitoringWriteService {

    private static final Logger LOG = Logger.getLogger(QueryMonitoringWriteService.class);

    protected final QueryMonitorWriteBuffer writeBuffer;
    /**
     * Fixed persist interval in milliseconds, used by the scheduled service while in immediate
     * mode.
     */
    public static final long IMMEDIATE_INTERVAL_MS = 100L;
    protected final QueryPerformanceMonitorToggleConfiguration toggleConfig;
    protected final QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig;
    protected final SpringSecurityContext springSecurityContext;
    /**
     * Not final, because setWriteSchedule replaces it after shutting down the old executor.
     */
    protected ScheduledExecutorService writeExecutorService;
    /**
     * Called for every new executor, both at construction and on each reschedule.
     */
    protected final Supplier<ScheduledExecutorService> executorServiceSupplier;
    protected final SafeTracer tracer;
    protected RecordsProductMetricsAggregatedDataCollector productMetricsCollector;

    protected QueryMonitoringWriteService(QueryMonitorWriteBuffer writeBuffer,
                                          QueryPerformanceMonitorToggleConfiguration toggleConfig,
                                          QueryPerformanceMonitorCustomPropertyConfig customPropertyConfig,
                                          SpringSecurityContext springSecurityContext,
                                          SafeTracer tracer,
                                          RecordsProductMetricsAggregatedDataCollector productMetricsCollector,
                                          Supplier<ScheduledExecutorService> executorServiceSupplier) {
        this.writeBuffer = writeBuffer;
        this.toggleConfig = toggleConfig;
        this.customPropertyConfig = customPropertyConfig;
        this.springSecurityContext = springSecurityContext;
        this.tracer = tracer;
        this.productMetricsCollector = productMetricsCollector;
        this.executorServiceSupplier = executorServiceSupplier;
        // Assigned before setWriteSchedule so the subclass finds an executor to shut down.
        writeExecutorService = executorServiceSupplier.get();
        // This calls an overridable method from the constructor, so overrides run before their own
        // class's field initializers and constructor body.
        setWriteSchedule();
    }

    @PreDestroy
    private void cleanupExecutorServices() {
        shutdownAllServices();
    }

    protected void shutdownAllServices() {
        // Shuts down only the current persist executor; replaced ones were shut down when they
        // were swapped.
        writeExecutorService.shutdown();
    }

    protected void enqueueToBuffer(RecordQueryMetadata recordQueryMetadata) {
        writeBuffer.enqueue(recordQueryMetadata);
    }

    protected void persistData() {
        // The scheduled service uses the same admin wrapper for its early size-check write.
        springSecurityContext.runAsAdmin(writeBuffer::persist);
    }

    protected abstract void setWriteSchedule();

    /**
     * Each call takes a fresh executor and runs persistData at once. The delay counts from the end
     * of one run to the start of the next. If persistData throws a runtime exception, it is logged
     * and later repetitions still run.
     */
    protected ScheduledExecutorService instantiateExecutorServiceWithDelay(long delay) {
        ScheduledExecutorService executorService = executorServiceSupplier.get();
        executorService.scheduleWithFixedDelay(
                logFailure(this::persistData, "Scheduled persist of query monitoring data failed"),
                0L,
                delay,
                TimeUnit.MILLISECONDS);
        return executorService;
    }

    /**
     * The task as a scheduled executor runs it: a runtime exception is logged and ends only this
     * run, where the executor would otherwise cancel all later runs.
     */
    protected static Runnable logFailure(Runnable task, String failureMessage) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.warn(failureMessage, e);
            }
        };
    }
}
