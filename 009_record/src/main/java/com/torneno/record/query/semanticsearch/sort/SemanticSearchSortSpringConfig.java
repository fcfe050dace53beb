/*
 * Spring configuration that provides ToDataSubsetInvoker and SearchQueryResultSorter beans. It
 * imports the semantic search fetcher-utility and augmenter configurations alongside the sorter's
 * SearchRecordTypeFetcher and SearchQueryResultsAugmenter parameters. The FeatureToggleClient
 * given to the invoker is consulted through a supplier the invoker builds on each invocation.
 */
package com.torneno.record.query.semanticsearch.sort;

import com.torneno.features.FeatureToggleClient;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchAugmenterSpringConfig;
import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.queryresulthydration.SearchQueryResultsAugmenter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ SemanticSearchFetcherUtilsSpringConfig.class, SemanticSearchAugmenterSpringConfig.class})
public class SemanticSearchSortSpringConfig {

  @Bean
  ToDataSubsetInvoker toDataSubsetInvoker(FeatureToggleClient featureToggleClient) {
    return new ToDataSubsetInvoker(featureToggleClient);
  }

  @Bean
  SearchQueryResultSorter searchQueryResultSorter(
      SearchRecordTypeFetcher searchRecordTypeFetcher,
      SearchQueryResultsAugmenter searchQueryResultsAugmenter,
      ToDataSubsetInvoker toDataSubsetInvoker) {
    return new SearchQueryResultSorter(
        searchRecordTypeFetcher,
        searchQueryResultsAugmenter, toDataSubsetInvoker);
  }
}
