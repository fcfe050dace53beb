/*
 * Exposes a single Executor, supplied by implementations, through one accessor.
 */
package com.torneno.record.service;

import java.util.concurrent.Executor;

public interface ProductMetricLoggingExecutorService {

    Executor getExecutor();

}
