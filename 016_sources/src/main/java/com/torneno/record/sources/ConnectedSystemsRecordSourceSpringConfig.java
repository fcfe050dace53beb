/*
 * Wires the Spring beans that look up icons for connected-system record sources and imports the
 * template framework configuration alongside them. Spring resolves the icon service's four
 * collaborators by type to build ConnectedSystemIconServiceImpl. It then passes that service into
 * the icon provider bean.
 */
package com.torneno.record.sources;

import com.torneno.connectedsystems.contracts.ConnectedSystemCache;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.templateframework.ConnectedSystemTemplatesSpringConfig;
import com.torneno.connectedsystems.templateframework.services.ConnectedSystemTemplateLogoProvider;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.record.sources.icons.ConnectedSystemIconProvider;
import com.torneno.record.sources.icons.ConnectedSystemIconService;
import com.torneno.record.sources.icons.ConnectedSystemIconServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({ConnectedSystemTemplatesSpringConfig.class})
public class ConnectedSystemsRecordSourceSpringConfig
{

    // @Lazy makes Spring inject a proxy here, so the real ConnectedSystemService is only resolved
    // on first use rather than when this configuration is created.
    @Autowired
    @Lazy
    ConnectedSystemService connectedSystemService;

    // The parameter is resolved by type, so Spring creates the icon service bean below before this
    // provider.
    @Bean
    public ConnectedSystemIconProvider connectedSystemIconProvider(ConnectedSystemIconService connectedSystemIconService) {
        return new ConnectedSystemIconProvider(connectedSystemIconService);
    }

    // With no explicit name, the bean is registered under the method name
    // getConnectedSystemIconService.
    @Bean
    public ConnectedSystemIconService getConnectedSystemIconService(
            ConnectedSystemService connectedSystemService,
            ConnectedSystemCache connectedSystemCache,
            PortableOpaqueUrlBuilder opaqueUrlBuilder,
            ConnectedSystemTemplateLogoProvider connectedSystemTemplateLogoProvider) {
        return new ConnectedSystemIconServiceImpl(connectedSystemService, connectedSystemCache, opaqueUrlBuilder, connectedSystemTemplateLogoProvider);
    }
}
