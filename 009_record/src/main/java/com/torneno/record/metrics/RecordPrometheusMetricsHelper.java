/*
 * Hands out Prometheus histogram and counter builders already set to one shared namespace and the
 * record subsystem, so every metric built from them shares the same name prefix.
 */
package com.torneno.record.metrics;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class RecordPrometheusMetricsHelper {

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String RECORD_SUBSYSTEM = "record";

    private RecordPrometheusMetricsHelper() { }

    /**
     * Callers still set the metric name and help text on the returned builder before registering
     * it.
     */
    public static Histogram.Builder buildRecordHistogram() {
        return Histogram.build()
                .namespace(APPIAN_NAMESPACE)
                .subsystem(RECORD_SUBSYSTEM);
    }

    public static Counter.Builder buildRecordCounter() {
        return Counter.build()
                .namespace(APPIAN_NAMESPACE)
                .subsystem(RECORD_SUBSYSTEM);
    }
}
