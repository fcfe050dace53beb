/*
 * Registers a DataStoreConfigRepository bean in Spring, built from the context's ContentService
 * and ExtendedTypeService.
 */
package com.torneno.type.external.spring;

import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The data store beans: the repository of published data stores. */
@Configuration
public class DataStoresSpringConfig {
  @Bean
  public DataStoreConfigRepository dataStoreConfigRepository(ContentService contentService,
      ExtendedTypeService extendedTypeService) {
    // Uses the two-argument constructor, so types always come from the injected
    // ExtendedTypeService, never from a plain TypeService.
    return new DataStoreConfigRepositoryContentImpl(contentService, () -> extendedTypeService);
  }
}
