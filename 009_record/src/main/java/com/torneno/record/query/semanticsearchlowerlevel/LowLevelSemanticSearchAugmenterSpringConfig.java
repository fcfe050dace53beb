/*
 * Registers Spring beans for the lower-level search result augmenter and for the combined
 * retrieval key fetcher that it takes as a dependency. The metadata fetcher, the record type
 * fetcher and the feature toggle client come in as bean method parameters and are resolved from
 * the context, which also holds the imported SemanticSearchFetcherUtilsSpringConfig.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.features.FeatureToggleClient;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SemanticSearchFetcherUtilsSpringConfig.class)
public class LowLevelSemanticSearchAugmenterSpringConfig {
  /**
   * The key fetcher parameter is filled by the bean defined by the other method of this class.
   */
  @Bean
  LowLevelSearchQueryResultsAugmenter lowLevelSearchQueryResultsAugmenter(
      SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher,
      CombinedSearchResultRetrievalKeyFetcher combinedSearchResultRetrievalKeyFetcher,
      FeatureToggleClient featureToggleClient) {
    return new LowLevelSearchQueryResultsAugmenter(semanticSearchQueryTransformationMetadataFetcher,
        combinedSearchResultRetrievalKeyFetcher, featureToggleClient);
  }

  @Bean
  CombinedSearchResultRetrievalKeyFetcher combinedSearchResultRetrievalKeyFetcher(
      SearchRecordTypeFetcher searchRecordTypeFetcher) {
    return new CombinedSearchResultRetrievalKeyFetcher(searchRecordTypeFetcher);
  }
}
