package com.torneno.record.queryperformancemonitor.config;

import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;

/**
 * Three methods report a single source each: configuration, or the FT feature flag. The others
 * answer whether a feature is on. Callers should not treat one source alone as the deciding
 * answer.
 */
public interface QueryPerformanceMonitorToggleConfiguration {
    /**
     * Returns true if QPM is enabled via configuration.
     */
    boolean isQueryPerformanceMonitoringConfigEnabled();

    /**
     * Returns true if immediate QPM writes are enabled via configuration.
     */
    boolean isImmediateQueryPerformanceWritesConfigEnabled();

    /**
     * Returns true if QPM FT feature flag is enabled, false otherwise.
     */
    boolean isQueryPerformanceMonitoringFtEnabled();

    /**
     * Returns true if QPM is enabled.
     */
    boolean isQueryPerformanceMonitoringEnabled();

    /**
     * Returns true if immediate writes are enabled.
     */
    boolean isQueryPerformanceMonitoringImmediateWriteEnabled();

    /**
     * Returns true if QPM is enabled in design.
     */
    boolean isQueryPerformanceMonitoringInDesignEnabled();

    /**
     * Returns true if QPM is enabled for connected environments.
     */
    boolean isQueryPerformanceMonitoringConnectedEnvironmentsEnabled();

    /**
     * Returns true if QPM is enabled for the given origin.
     */
    boolean isQueryPerformanceMonitoringEnabledForOrigin(RecordQueryOrigin queryOrigin);

    /**
     * Returns true if filter value storage is enabled.
     */
    boolean isQueryFilterValueStorageEnabled();
}
