/*
 * Decides which write path a query record takes; both the enqueuer and the writer's metrics use
 * it.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;

public final class QueryMonitoringUtils {

    private QueryMonitoringUtils() {
        // Avoid instantiation
    }

    public static boolean isImmediateWrite(QueryPerformanceMonitorToggleConfiguration toggleConfiguration, RecordQueryOrigin recordQueryOrigin) {
        // True only when the design toggle is on and the origin is DESIGN; a null origin gives
        // false.
        return toggleConfiguration.isQueryPerformanceMonitoringInDesignEnabled() && RecordQueryOrigin.DESIGN.equals(recordQueryOrigin);
    }
}
