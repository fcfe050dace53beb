/*
 * Spring configuration that builds the read-your-writes beans from autowired collaborators. The
 * by-id source reader is assembled from the evaluator factory, the security context, the load
 * metrics logger and the load-operation support factory. The retry metrics logger wraps the
 * product metrics recorder. The retry helper receives that logger bean through its method
 * parameter, so Spring injects the instance declared here.
 */
package com.torneno.record.replicaupdate;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.service.ImmediateSyncRecordRetryMetricsLogger;
import com.torneno.record.service.ImmediateSyncSourceReadRetryHelper;
import com.torneno.record.service.SyncRecordRetryConfigurationImpl;
import com.torneno.security.auth.SpringSecurityContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ReadYourWritesSpringConfig {

  @Autowired
  private DataClientSingletonSupplier dataClientSingletonSupplier;

  @Autowired
  private CustomFieldEvaluatorFactory customFieldEvaluatorFactory;

  @Autowired
  private RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;

  @Autowired
  private RecordReplicaLoadOperationSupportFactory recordReplicaLoadOperationSupportFactory;

  @Autowired
  private SpringSecurityContext springSecurityContext;

  @Autowired
  private ProductMetricsRecorder metricsRecorder;

  @Bean
  public ByIdTransformingSourceReader byIdTransformingSourceReader() {
    return new ByIdTransformingSourceReader(
        customFieldEvaluatorFactory,
        springSecurityContext,
        recordReplicaLoadMetricsLogger,
        recordReplicaLoadOperationSupportFactory
    );
  }

  @Bean
  public ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger() {
    return new ImmediateSyncRecordRetryMetricsLogger(metricsRecorder);
  }

  @Bean
  public ImmediateSyncSourceReadRetryHelper immediateSyncSourceReadRetryHelper(
      final ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger) {
    // A new default retry configuration is built here; Spring calls this method once, because
    // beans are singletons unless a scope says otherwise.
    return new ImmediateSyncSourceReadRetryHelper(
        new SyncRecordRetryConfigurationImpl(),
        null,
        immediateSyncRecordRetryMetricsLogger);
  }

}
