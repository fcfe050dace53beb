/*
 * Spring configuration that builds the record query beans from an autowired script engine, record
 * type resolver factory and relationship service factory. The filter field converter gets the
 * script engine, the relationship query info merger gets the resolver factory and a relationship
 * service, and the related props tracker factory needs no dependencies.
 */
package com.torneno.record.query;

import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolverFactory;
import com.torneno.record.query.projection.tracker.RelatedPropsTrackerFactory;
import com.torneno.record.relatedrecords.service.RecordRelationshipServiceFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordQuerySpringConfig {

  @Autowired
  private AppianScriptEngine appianScriptEngine;

  @Autowired
  private SupportsReplicatedRecordTypeResolverFactory resolverFactory;

  @Autowired
  private RecordRelationshipServiceFactory relationshipServiceFactory;

  @Bean
  QueryAggregationFilterFieldConverter queryFilterFieldConverter() {
    return new QueryAggregationFilterFieldConverterImpl(appianScriptEngine);
  }

  @Bean
  RecordRelationshipQueryInfoMerger recordRelationshipQueryInfoMerger() {
    // The merger receives the service returned by the factory's get() when this bean is created,
    // and the resolver factory itself rather than a resolver.
    return new RecordRelationshipQueryInfoMergerImpl(
            resolverFactory,
            relationshipServiceFactory.get());
  }

  @Bean
  public RelatedPropsTrackerFactory relatedPropsTrackerFactory() {
    return new RelatedPropsTrackerFactory();
  }
}
