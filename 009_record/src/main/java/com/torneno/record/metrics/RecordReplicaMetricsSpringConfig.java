/*
 * Creates the replica-load time, count and observe loggers as separate beans, then injects them
 * with a SafeTracer into the combined RecordReplicaLoadMetricsLogger. The aggregated
 * product-metrics collector comes from a static accessor rather than injection, both for that
 * logger and for the write metrics logger. The product-metrics configuration bean supplies the
 * logging executor service.
 */
package com.torneno.record.metrics;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.record.service.ProductMetricLoggingExecutorService;
import com.torneno.record.service.ProductMetricLoggingExecutorServiceImpl;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@Import({TracingSpringConfig.class})
@EnableTransactionManagement
public class RecordReplicaMetricsSpringConfig {

  @Bean
  public RecordReplicaLoadTimeLogger recordReplicaLoadTimerMetricsLogger() {
    return new RecordReplicaLoadTimeLoggerImpl();
  }

  @Bean
  public RecordReplicaLoadCountLogger recordReplicaLoadCounterMetricsLogger() {
    // Extra instances would not re-register anything, because the counters are static and register
    // once at class load.
    return new RecordReplicaLoadCountLoggerImpl();
  }

  @Bean
  RecordReplicaLoadObserveLogger recordReplicaLoadObserveLogger() {
    return new RecordReplicaLoadObserveLoggerImpl();
  }


  // Spring resolves the three logger parameters from the bean methods above and the tracer from
  // the application context.
  @Bean
  public RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger(
      RecordReplicaLoadTimeLogger timerLogger,
      RecordReplicaLoadCountLogger counterLogger,
      RecordReplicaLoadObserveLogger observeLogger,
      SafeTracer tracer) {
    return new RecordReplicaLoadMetricsLoggerImpl(
        timerLogger,
        counterLogger,
        observeLogger,
        ProductMetricsAggregatedDataCollector.getCollector(),
        tracer
    );
  }

  @Bean
  public RecordWriteMetricsLogger recordWriteMetricsLogger() {
    return new RecordWriteMetricsLogger(ProductMetricsAggregatedDataCollector.getCollector());
  }

  @Bean
  public RecordCountsLogger recordCountsLogger() {
    return new RecordCountsLogger();
  }

  @Bean
  public ProductMetricLoggingExecutorService productMetricLoggingExecutorService(ProductMetricsConfiguration productMetricsConfiguration) {
    // The configuration arrives from the productMetricsConfiguration bean below; Spring resolves
    // the dependency regardless of declaration order.
    return new ProductMetricLoggingExecutorServiceImpl(productMetricsConfiguration);
  }

  @Bean
  ProductMetricsConfiguration productMetricsConfiguration() {
    return new ProductMetricsConfiguration();
  }

}
