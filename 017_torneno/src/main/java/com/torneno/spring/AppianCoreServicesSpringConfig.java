/*
 * Declares the core beans for Spring: the security context, the two ServiceContext suppliers, the
 * feature toggle client, the key store settings and the design error logger. Each bean method
 * builds a plain new instance. Only the feature toggle client takes an argument: an ObjectProvider
 * over every FeatureToggleDefinition bean.
 */
package com.torneno.spring;

import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.monitoring.DesignErrorLogger;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.services.spring.AdministratorServiceContextProvider;
import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import java.util.stream.Collectors;

/**
 * The core platform beans: security and service contexts, feature toggles (with the defaults of
 * every FeatureToggleDefinition bean), keys and the design error log.
 */
@Configuration
public class AppianCoreServicesSpringConfig {

  @Bean
  public SpringSecurityContext springSecurityContext() {
    return new SpringSecurityContext();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public AdministratorServiceContextProvider administratorServiceContextProvider() {
    return new AdministratorServiceContextProvider();
  }

  @Bean
  public FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions) {
    // The lambda collects the definitions each time it is called, not once here, so it sees every
    // definition bean in the context. orderedStream keeps Spring's ordering from Ordered and
    // @Order.
    return new FeatureToggleClient(() -> definitions.orderedStream().collect(Collectors.toList()));
  }

  @Bean
  public KeyStoreConfig keyStoreConfig() {
    return new KeyStoreConfig();
  }

  @Bean
  public DesignErrorLogger designErrorLogger() {
    return new DesignErrorLogger();
  }
}
