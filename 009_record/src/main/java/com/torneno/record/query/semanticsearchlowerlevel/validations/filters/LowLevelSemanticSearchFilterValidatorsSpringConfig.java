/*
 * Registers the four low-level filter validators as Spring beans; only the search-results
 * validator and the non-indexable-field validator take dependencies, which Spring injects into
 * their bean methods.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidationUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.validations.filters.SearchFieldNameResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // Imported together with this configuration; the bean methods below need a
    // SearchFieldNameResolver and a SemanticSearchQueryTransformationMetadataFetcher from the
    // context.
    SemanticSearchValidationUtilsSpringConfig.class,
    SemanticSearchFetcherUtilsSpringConfig.class
})
public class LowLevelSemanticSearchFilterValidatorsSpringConfig
{

    @Bean
    LowLevelLogicalExpressionWithSearchResultsValidator lowLevelLogicalExpressionWithSearchResultsValidator(SearchFieldNameResolver nameResolver)
    {
        return new LowLevelLogicalExpressionWithSearchResultsValidator(nameResolver);
    }

    @Bean
    LowLevelNonIndexableFieldInSearchValidator lowLevelNonIndexableFieldInSearchValidator(SemanticSearchQueryTransformationMetadataFetcher metadataFetcher)
    {
        return new LowLevelNonIndexableFieldInSearchValidator(metadataFetcher);
    }

    // The two combined similarity score validators hold no state, so each bean is built with no
    // arguments.
    @Bean
    MultipleCombinedSimilarityScoreValidator multipleCombinedSimilarityScoreValidator()
    {
        return new MultipleCombinedSimilarityScoreValidator();
    }

    @Bean
    NestedCombinedSimilarityScoreValidator nestedCombinedSimilarityScoreValidator()
    {
        return new NestedCombinedSimilarityScoreValidator();
    }
}
