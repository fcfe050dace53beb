/*
 * Spring configuration that builds the search query results augmenter from the transformation
 * metadata fetcher. It imports the fetcher utilities configuration so that the fetcher bean is
 * available wherever this configuration is used.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.record.query.semanticsearch.queryresulthydration.SearchQueryResultsAugmenter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SemanticSearchFetcherUtilsSpringConfig.class)
public class SemanticSearchAugmenterSpringConfig {

    @Bean
    SearchQueryResultsAugmenter searchQueryResultsAugmenter(SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher){
        return new SearchQueryResultsAugmenter(
            semanticSearchQueryTransformationMetadataFetcher
        );
    }
}
