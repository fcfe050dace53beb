/*
 * Exposes the two query converters as Spring beans, each built with its no-argument constructor,
 * so other beans can receive them by injection.
 */
package com.torneno.record.query.semanticsearchlowerlevel.typeconverters;

import org.springframework.context.annotation.Bean;

public class SemanticSearchTypeConvertersSpringConfig {
    @Bean
    AdsQueryToSearchQueryConverter adsQueryToSearchQueryConverter() {
        return new AdsQueryToSearchQueryConverter();
    }

    @Bean
    SearchQueryToAdsQueryConverter searchQueryToAdsQueryConverter() {
        return new SearchQueryToAdsQueryConverter();
    }
}
