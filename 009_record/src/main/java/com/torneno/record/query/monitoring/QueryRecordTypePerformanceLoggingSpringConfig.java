/*
 * Registers the logging service as a Spring bean wired to the aggregate data collector.
 */
package com.torneno.record.query.monitoring;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class QueryRecordTypePerformanceLoggingSpringConfig {
  @Autowired
  @Lazy
  private QueryRecordTypeAggregateDataCollector queryRecordTypeAggregateDataCollector;

  @Bean
  public QueryRecordTypePerformanceLoggingService queryRecordTypePerformanceLoggingService() {
    return new QueryRecordTypePerformanceLoggingService(queryRecordTypeAggregateDataCollector);
  }
}
