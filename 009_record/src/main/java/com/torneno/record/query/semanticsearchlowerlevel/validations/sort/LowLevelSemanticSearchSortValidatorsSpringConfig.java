/*
 * Registers both low-level sort validators as Spring beans; importing
 * SemanticSearchFetcherUtilsSpringConfig supplies the SearchRecordRelationshipFetcher that the
 * one-to-many validator receives.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.sort;

import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.validations.SearchRecordRelationshipFetcher;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SemanticSearchFetcherUtilsSpringConfig.class)
public class LowLevelSemanticSearchSortValidatorsSpringConfig {

  @Bean
  LowLevelSimilarityScoreSortValidator lowLevelSimilarityScoreSortValidator() {
    return new LowLevelSimilarityScoreSortValidator();
  }

  /**
   * The fetcher is injected by type from the imported configuration, while the similarity-score
   * validator needs no dependency.
   */
  @Bean
  LowLevelOneToManyRelationshipSortValidator lowLevelOneToManyRelationshipSortValidator(
      SearchRecordRelationshipFetcher relationshipFetcher) {
    return new LowLevelOneToManyRelationshipSortValidator(relationshipFetcher);
  }

}
