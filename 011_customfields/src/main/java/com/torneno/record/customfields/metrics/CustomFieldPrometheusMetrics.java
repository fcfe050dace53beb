/*
 * Records how long custom field work takes, in three Prometheus histograms that share one bucket
 * layout and naming prefix. The histograms are static and registered once when the class is
 * initialised, so every instance writes into the same series. Callers pass durations in
 * microseconds, and each log method converts them to seconds before observing.
 */
package com.torneno.record.customfields.metrics;

import io.prometheus.client.Histogram;

public class CustomFieldPrometheusMetrics {

    /**
     * Bucket bounds are in seconds, from 10 microseconds up to 100 milliseconds. Anything slower
     * than 0.1 s is counted only in the +Inf bucket that the client adds. For example, 250 µs is
     * 0.00025 s and first fits the 0.001 bucket.
     */
    private static final double[] TIME_BUCKETS = new double[] {.00001, 0.0001,
                                            .001, .01, .05, .1, /* submillisecond, millisecond, 10 milliseconds, 50 millisecond, 100 millisecond*/
                                            };

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String RECORD_CUSTOM_FIELD_SUBSYSTEM = "record_custom_field";

    /**
     * Registration goes into the default registry. Registering the same full name twice there
     * throws, so keeping these static means each one is registered once per class loader.
     */
    private static final Histogram parseCreationTimes = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(RECORD_CUSTOM_FIELD_SUBSYSTEM)
            .buckets(TIME_BUCKETS)
            .name("parse_creation_duration_seconds")
            .help("Time it takes to convert a custom field expression to a parse for a custom field evaluator")
            .register();

    private static final Histogram evaluationTimes = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(RECORD_CUSTOM_FIELD_SUBSYSTEM)
            .buckets(TIME_BUCKETS)
            .name("evaluation_duration_seconds")
            .help("Time it takes to evaluate a single custom field")
            .register();

    private static final Histogram perRowBindingCreationTimes = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(RECORD_CUSTOM_FIELD_SUBSYSTEM)
            .buckets(TIME_BUCKETS)
            .name("row_binding_creation_duration_seconds")
            .help("Time it takes to create the bindings for a single row")
            .register();

    public void logParseCreationTime(long parseCreationTimeMicros) {
        // Dividing by a double literal keeps the fraction. For example, 1500 µs becomes 0.0015 s
        // rather than 0.
        parseCreationTimes.observe(parseCreationTimeMicros / 1000000.0);
    }

    public void logFieldEvaluationTime(long evaluationTimeMicros) {
        evaluationTimes.observe(evaluationTimeMicros / 1000000.0);
    }

    public void logPerRowBindingCreationTime(long bindingCreationTimeMicros) {
        perRowBindingCreationTimes.observe(bindingCreationTimeMicros / 1000000.0);
    }

}
