/*
 * Spring configuration that registers the three filter validators as beans. Each bean is built by
 * passing one collaborator to the validator's constructor. Spring fills the bean method parameters
 * from the application context, which also holds the beans declared by the two imported
 * configuration classes.
 */
package com.torneno.record.query.semanticsearch.validations.filters;

import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.validations.SearchFieldsExtractor;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidationUtilsSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({SemanticSearchValidationUtilsSpringConfig.class, SemanticSearchFetcherUtilsSpringConfig.class})
public class SemanticSearchFilterValidatorsSpringConfig {

    // The bean is named after this method. Its SearchFieldNameResolver argument must be available
    // as a bean in the context.
    @Bean
    LogicalExpressionValidator logicalExpressionValidator(SearchFieldNameResolver searchFieldNameResolver) {
        return new LogicalExpressionValidator(searchFieldNameResolver);
    }

    // Hands the context's SearchFieldsExtractor to the validator that limits how many search
    // filters a query may have.
    @Bean
    MultipleSearchFiltersValidator multipleSearchFiltersValidator(SearchFieldsExtractor searchFieldsExtractor) {
        return new MultipleSearchFiltersValidator(searchFieldsExtractor);
    }

    // Hands the shared metadata fetcher to the validator that checks whether search fields are
    // indexable.
    @Bean
    NonIndexableFieldInSearchValidator nonIndexableFieldInSearchValidator(SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher) {
        return new NonIndexableFieldInSearchValidator(semanticSearchQueryTransformationMetadataFetcher);
    }
}
