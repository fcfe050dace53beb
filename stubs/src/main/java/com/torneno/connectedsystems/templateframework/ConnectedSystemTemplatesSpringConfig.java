// Stand-in for the host's connected-systems configuration: the registry, its cache and the
// templates' logos.
package com.torneno.connectedsystems.templateframework;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;

/** Stand-in for the host's connected-systems configuration: the registry, its cache and the templates' logos. */
@Configuration
public class ConnectedSystemTemplatesSpringConfig {
  @Bean
  public ConnectedSystemService connectedSystemService() {
    return new ConnectedSystemService();
  }

  @Bean
  public ConnectedSystemCache connectedSystemCache() {
    return new ConnectedSystemCache();
  }

  @Bean
  public ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider() {
    return new ConnectedSystemTemplateLogoProvider();
  }
}
