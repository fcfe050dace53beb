/*
 * Registers two Prometheus histograms when the class loads, both under the "appian" namespace and
 * the semantic search query subsystem. The static methods record observations into them: one
 * records item counts, the other records latencies labelled by status class.
 */
package com.torneno.record.metrics;

import io.prometheus.client.Histogram;

public final class SemanticSearchQueryPrometheusMetrics {

    private SemanticSearchQueryPrometheusMetrics() {
    }

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String SEMANTIC_SEARCH_QUERY_SUBSYSTEM = "semantic_search_query";

    /**
     * These are bucket upper bounds, so a response with 30 items is counted in the 50 bucket and
     * in every larger one.
     */
    private static final double[] AISD_RESPONSE_ITEMS_BUCKETS = {0D, 10D, 50D, 100d, 500d, 1000d};

    private static final Histogram AISD_RESPONSE_NUM_ITEMS_HISTOGRAM = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(SEMANTIC_SEARCH_QUERY_SUBSYSTEM)
            .name("aisd_response_items")
            .help("Number of items in the response returned by AISD for a semantic search query")
            .buckets(AISD_RESPONSE_ITEMS_BUCKETS)
            .register();

    // Log the total number of items returned by AISD.
    public static void logAisdResponseItems(int numItems) {
        AISD_RESPONSE_NUM_ITEMS_HISTOGRAM.observe(numItems);
    }

    /**
     * Latency bounds are in seconds; a 2-second response falls into the 5-second bucket and above.
     */
    private static final double[] AISD_RESPONSE_LATENCY_BUCKETS = {0.1D, 0.5D, 1D, 5D, 10D};
    private static final String[] STATUS_CODE_LABELS = {"status_code"};

    private static final Histogram AISD_RESPONSE_LATENCY_HISTOGRAM = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(SEMANTIC_SEARCH_QUERY_SUBSYSTEM)
            .name("aisd_response_latency_seconds")
            .help("Time to get response from AISD for a semantic search query")
            .buckets(AISD_RESPONSE_LATENCY_BUCKETS)
            .labelNames(STATUS_CODE_LABELS)
            .register();

    // Log the time taken to get a response from AISD. The status code of the response is also logged as a label.
    public static void logAisdResponseLatency(double responseTimeInSeconds, int statusCode) {
        // Only the first digit of the code is kept, so 404 becomes "4xx" and 200 becomes "2xx",
        // which keeps the label to a few values.
        String statusCodeString = String.valueOf(statusCode).charAt(0) + "xx";
        AISD_RESPONSE_LATENCY_HISTOGRAM.labels(statusCodeString).observe(responseTimeInSeconds);
    }
}
