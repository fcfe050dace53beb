/*
 * Spring configuration that builds the replica counts query executor bean. It passes the executor
 * a data client from the injected supplier, the counts logger bean that Spring resolves as a
 * method parameter, and the injected security context.
 */
package com.torneno.record;

import com.appian.data.client.DataClientSingletonSupplier;
import com.torneno.record.metrics.RecordCountsLogger;
import com.torneno.record.metrics.RecordReplicaMetricsSpringConfig;
import com.torneno.record.service.ReplicaCountsQueryExecutor;
import com.torneno.record.service.ReplicaCountsQueryExecutorImpl;
import com.torneno.security.auth.SpringSecurityContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(RecordReplicaMetricsSpringConfig.class)
public class RecordCountsSpringConfig {
  @Autowired
  private DataClientSingletonSupplier supplier;

  @Autowired
  private SpringSecurityContext springSecurityContext;

  @Bean
  public ReplicaCountsQueryExecutor replicaCountsQueryExecutor(RecordCountsLogger recordCountsLogger) {
    // supplier.get() runs once, when the bean is created, so the executor keeps that one client
    // and never holds the supplier itself.
    return new ReplicaCountsQueryExecutorImpl(supplier.get(), recordCountsLogger, springSecurityContext);
  }
}
