/*
 * Reads product-metrics settings under the conf.product.metrics prefix, returning a built-in
 * default for each key that is not configured.
 */
package com.torneno.record.metrics;

import com.torneno.common.config.AbstractConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductMetricsConfiguration extends AbstractConfiguration {
    static final Logger LOG = LoggerFactory.getLogger(ProductMetricsConfiguration.class);
    public static final String PRODUCT_METRICS_CONF_PREFIX = "conf.product.metrics";
    private static String LOGGING_QUEUE_LIMIT_KEY = "logging.queue.limit";
    private static String MAX_POOL_SIZE = "threadpool.size";

    public ProductMetricsConfiguration() {
        super(PRODUCT_METRICS_CONF_PREFIX, true);
    }

    public int getProductMetricsLoggingQueueLimit() {
        // Without a configured value the queue limit is Integer.MAX_VALUE - 1.
        return getInt(LOGGING_QUEUE_LIMIT_KEY, Integer.MAX_VALUE - 1);
    }

    public int getMaximumPoolSize() {
        // Thread pool size defaults to 10 when unset.
        return getInt(MAX_POOL_SIZE, 10);
    }
}
