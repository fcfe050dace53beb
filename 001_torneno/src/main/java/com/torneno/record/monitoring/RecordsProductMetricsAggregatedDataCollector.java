package com.torneno.record.monitoring;

/**
 * Collector of metrics that will be included in the high level report to LMM.
 *
 * For metrics that don't need a different Observability data type for each metric, these metrics can be included
 * in General Data report and simply provide the metricName in the RecordsGeneralAggregatedData response model.
 */
public interface RecordsProductMetricsAggregatedDataCollector {
    /**
     * Log that the event occurred one time. Useful for metrics where you want to log that that event has occurred or
     * for "counter" metrics where every metric tag should start with Long.ONE (1).
     * @param eventKey Name of the metric or event. should be unique across entire assets system.
     */
    void log(String eventKey);

    /**
     * Log an event with a specific metric value. Useful for metrics where there is a specific value that is being
     * collected. For example, to record time spent on an operation, use metricTagValue to indicate how long it took.
     * @param eventKey Name of the metric or event. should be unique across entire assets system.
     * @param metricTagValue Value of the metric
     */
    void logWithMetric(String eventKey, long metricTagValue);
}
