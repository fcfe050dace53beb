package com.torneno.record.metrics;

import static com.torneno.record.monitoring.ScheduledRefreshToggleMetricsType.NO_CHANGE;
import static com.torneno.record.monitoring.ScheduledRefreshToggleMetricsType.TOGGLE_DISABLED;
import static com.torneno.record.monitoring.ScheduledRefreshToggleMetricsType.TOGGLE_ENABLED;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.monitoring.ScheduledRefreshToggleMetricsType;

/**
 * Collects Product-level Metrics (PLM). Aggregates an amount of data for a PLM based on the type of scheduled refresh toggle it is given.
 */
public final class ScheduledRefreshProductMetricsAggregatedDataCollector {

    /**
     * Keys passed to the aggregated data collector. log records at most one of them per call.
     */
    protected static final String SYNC_SCHEDULE_ENABLED = "recordTypeDesigner.syncSchedule.enabled";
    protected static final String SYNC_SCHEDULE_DISABLED = "recordTypeDesigner.syncSchedule.disabled";

    /**
     * Private constructor for this utility Collector class.
     */
    private ScheduledRefreshProductMetricsAggregatedDataCollector() {
        // utility class.
    }

    /**
     * Logs a PLM based on the type of scheduled refresh toggle passed to the Collector. If the ScheduledRefreshToggleMetricsType is NO_CHANGE, no PLM is
     * logged and aggregated data is not collected.
     * @param scheduledRefreshToggleMetricsType ScheduledRefreshToggleMetricsType enum indicating how the schedule refresh toggle changed or did not
     * change during the actions that resulted in this method being invoked
     */
    public static void log(final ScheduledRefreshToggleMetricsType scheduledRefreshToggleMetricsType) {
        // NO_CHANGE records nothing. Any other value that is not TOGGLE_ENABLED, null included,
        // records the disabled key.
        if (!ScheduledRefreshToggleMetricsType.NO_CHANGE.equals(scheduledRefreshToggleMetricsType)) {
            String key = ScheduledRefreshToggleMetricsType.TOGGLE_ENABLED.equals(scheduledRefreshToggleMetricsType)
                    ? SYNC_SCHEDULE_ENABLED
                    : SYNC_SCHEDULE_DISABLED;
            ProductMetricsAggregatedDataCollector.recordData(key);
        }
    }

    /**
     * Determines how the schedule refresh toggle changed from the base SupportsReadOnlyReplicatedRecordType to the updated
     * SupportsReadOnlyReplicatedRecordType.
     * @return ScheduledRefreshToggleMetricsType enum indicating how the schedule refresh toggle changed
     */
    public static ScheduledRefreshToggleMetricsType getToggleMetricsType(final SupportsReadOnlyReplicatedRecordType existing,
            final SupportsReadOnlyReplicatedRecordType updated) {
        // if there was no source configuration or refresh schedule updated, then there is no change
        if (updated.getSourceConfiguration() == null || updated.getSourceConfiguration().getRefreshSchedule() == null) {
            // Removing a schedule therefore counts as no change, not as disabled. updated is
            // always dereferenced, while existing is read only past this point, so existing must
            // be non-null whenever updated has a schedule.
            return NO_CHANGE;
        }

        // check whether the updated refresh schedule is activated
        boolean isUpdatedActivated = updated.getSourceConfiguration().getRefreshSchedule().isActivated();

        // check if there was any source configuration or refresh schedule previously
        if (existing.getSourceConfiguration() != null && existing.getSourceConfiguration().getRefreshSchedule() != null) {
            // When both versions have a schedule, only a change in activation counts; an unchanged
            // state falls through to NO_CHANGE.
            boolean isExistingActivated = existing.getSourceConfiguration().getRefreshSchedule().isActivated();
            // check if refresh schedule was enabled/disabled or if it remained the same
            if (isExistingActivated && !isUpdatedActivated) {
                return TOGGLE_DISABLED;
            } else if (!isExistingActivated && isUpdatedActivated) {
                return TOGGLE_ENABLED;
            }
        } else if (isUpdatedActivated) { // if there wasn't a schedule previously but there is one now, then refresh schedule was enabled
            // A newly added but inactive schedule falls through to NO_CHANGE, not disabled.
            return TOGGLE_ENABLED;
        }

        return NO_CHANGE;
    }
}
