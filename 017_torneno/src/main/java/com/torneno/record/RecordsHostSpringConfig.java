package com.torneno.record;

import org.springframework.context.annotation.Configuration;

/**
 * The platform beans that the records configurations need from their host program.
 */
@Configuration
public class RecordsHostSpringConfig {
}
