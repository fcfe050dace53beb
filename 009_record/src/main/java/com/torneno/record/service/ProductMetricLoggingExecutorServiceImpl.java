/*
 * Holds a thread pool for product-metric logging tasks, whose maximum size and queue bound come
 * from ProductMetricsConfiguration.
 */
package com.torneno.record.service;

import com.torneno.record.metrics.ProductMetricsConfiguration;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProductMetricLoggingExecutorServiceImpl implements ProductMetricLoggingExecutorService {

    private final ThreadPoolExecutor threadPoolExecutor;

    public ProductMetricLoggingExecutorServiceImpl(ProductMetricsConfiguration productMetricsConfiguration) {
        int maximumPoolSize = productMetricsConfiguration.getMaximumPoolSize();
        int productMetricsLoggingQueueLimit = productMetricsConfiguration.getProductMetricsLoggingQueueLimit();
        // With a core size of zero, tasks wait in the bounded queue while a single thread drains
        // it. Extra threads up to the maximum start only when the queue is full, further tasks are
        // rejected by the executor's default policy, and idle threads end after 10 seconds.
        threadPoolExecutor = new ThreadPoolExecutor(0, maximumPoolSize, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(productMetricsLoggingQueueLimit), new ProductMetricsThreadFactory());
    }

    public Executor getExecutor() {
        return threadPoolExecutor;
    }

    private static class ProductMetricsThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // Daemon threads do not keep the JVM alive, so tasks still queued at shutdown may
            // never run.
            t.setDaemon(true);
            t.setName("Product Metrics Logging Daemon");
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    }

}
