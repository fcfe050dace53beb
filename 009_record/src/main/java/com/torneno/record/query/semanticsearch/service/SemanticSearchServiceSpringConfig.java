/*
 * Spring configuration that wires a SemanticSearchResponseHandler and a
 * SemanticSearchServiceClient. It imports the tracing configuration so a SafeTracer is available.
 */
package com.torneno.record.query.semanticsearch.service;

import com.torneno.documentChat.api.RecordsSemanticSearchClient;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({ TracingSpringConfig.class })
public class SemanticSearchServiceSpringConfig {
  @Bean
  SemanticSearchResponseHandler semanticSearchResponseHandler() { return new SemanticSearchResponseHandler(); }

  @Bean
  SemanticSearchServiceClient semanticSearchServiceClient(
      @Lazy RecordsSemanticSearchClient recordsSemanticSearchClient,
      SemanticSearchResponseHandler semanticSearchSuccessfulResponseParser,
      SafeTracer safeTracer) {
    return new SemanticSearchServiceClient(
        recordsSemanticSearchClient,
        semanticSearchSuccessfulResponseParser,
        safeTracer);
  }
}
