package com.torneno.record.monitoring;

/**
 * Enum for event keys that will be included in RecordsGeneralAggregatedData response (i.e. high level report to LMM).
 */
public enum ScheduledRefreshToggleMetricsType
{
    /**
     * These names are the event keys, so renaming one changes the reported metric.
     */
    TOGGLE_ENABLED,
    TOGGLE_DISABLED,
    NO_CHANGE
}
