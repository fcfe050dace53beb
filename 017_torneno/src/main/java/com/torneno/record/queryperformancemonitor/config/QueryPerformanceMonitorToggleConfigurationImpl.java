/*
 * Combines two independent switches for each feature: boolean settings read under the
 * conf.queryPerformanceMonitor prefix, and feature toggles named from one base toggle. Every
 * derived check first requires the overall monitor. The overall monitor needs both its setting and
 * its base toggle, so turning off either one silences all monitoring features at once.
 */
package com.torneno.record.queryperformancemonitor.config;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;

/**
 * Reads the query performance monitor's switches: the "conf.queryPerformanceMonitor" settings
 * and the monitor's feature toggles. A feature is on only when both its setting and its toggle
 * allow it.
 */
public class QueryPerformanceMonitorToggleConfigurationImpl extends AbstractConfiguration
    implements QueryPerformanceMonitorToggleConfiguration {
  /**
   * Base toggle name. The other toggle names append a suffix to it.
   */
  static final String QPM_FT = "ae.record-access-management.query-performance-monitor";
  static final String QPM_CONNECTED_ENVIRONMENT_FT = QPM_FT + ".connected-environment";
  static final String QPM_IN_DESIGN_FT = QPM_FT + ".in-design";
  static final String QPM_STORE_FILTER_VALUES_FT = QPM_FT + ".store-query-filter-values";

  private final FeatureToggleClient featureToggleClient;

  public QueryPerformanceMonitorToggleConfigurationImpl(FeatureToggleClient featureToggleClient) {
    super("conf.queryPerformanceMonitor", true);
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public boolean isQueryPerformanceMonitoringConfigEnabled() {
    // Defaults to on when the setting is absent, which leaves the base toggle in control.
    return getBoolean("enabled", true);
  }

  @Override
  public boolean isImmediateQueryPerformanceWritesConfigEnabled() {
    // Defaults to off, so immediate writes must be switched on explicitly.
    return getBoolean("immediateWritesEnabled", false);
  }

  @Override
  public boolean isQueryPerformanceMonitoringFtEnabled() {
    return featureToggleClient.isFeatureEnabled(QPM_FT);
  }

  @Override
  public boolean isQueryPerformanceMonitoringEnabled() {
    return isQueryPerformanceMonitoringConfigEnabled() && isQueryPerformanceMonitoringFtEnabled();
  }

  @Override
  public boolean isQueryPerformanceMonitoringImmediateWriteEnabled() {
    // Has no toggle of its own: the overall monitor plus the immediateWritesEnabled setting are
    // enough.
    return isQueryPerformanceMonitoringEnabled() && isImmediateQueryPerformanceWritesConfigEnabled();
  }

  @Override
  public boolean isQueryPerformanceMonitoringInDesignEnabled() {
    return isQueryPerformanceMonitoringEnabled() && featureToggleClient.isFeatureEnabled(QPM_IN_DESIGN_FT);
  }

  @Override
  public boolean isQueryPerformanceMonitoringConnectedEnvironmentsEnabled() {
    return isQueryPerformanceMonitoringEnabled() && featureToggleClient.isFeatureEnabled(QPM_CONNECTED_ENVIRONMENT_FT);
  }

  @Override
  public boolean isQueryPerformanceMonitoringEnabledForOrigin(RecordQueryOrigin queryOrigin) {
    // Only DESIGN queries need the in-design toggle. Every other origin, including null, follows
    // the overall monitor.
    return RecordQueryOrigin.DESIGN.equals(queryOrigin) ? isQueryPerformanceMonitoringInDesignEnabled()
        : isQueryPerformanceMonitoringEnabled();
  }

  @Override
  public boolean isQueryFilterValueStorageEnabled() {
    // Filter values are stored only when the overall monitor and the store-query-filter-values
    // toggle are both on.
    return isQueryPerformanceMonitoringEnabled() && featureToggleClient.isFeatureEnabled(QPM_STORE_FILTER_VALUES_FT);
  }
}
