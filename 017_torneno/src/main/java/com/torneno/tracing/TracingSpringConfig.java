/*
 * Registers a tracer bean, which is a separate instance from the one TracingHelper holds.
 */
package com.torneno.tracing;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Provides the {@link SafeTracer}. */
@Configuration
public class TracingSpringConfig {

  @Bean
  public SafeTracer safeTracer() {
    return new SafeTracer();
  }
}
