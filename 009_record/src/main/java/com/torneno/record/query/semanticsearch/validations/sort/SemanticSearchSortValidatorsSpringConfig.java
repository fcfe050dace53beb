/*
 * Registers the three sort validators as Spring beans, along with one SortValidatorHelper that all
 * of them receive. The helper has no fields, so sharing one instance carries no state between
 * validators. The extractor, name resolver and relationship fetcher come in as bean parameters, so
 * the context must supply them, and the imported validation utilities configuration is loaded
 * together with this one.
 */
package com.torneno.record.query.semanticsearch.validations.sort;

import com.torneno.record.query.semanticsearch.validations.SearchFieldsExtractor;
import com.torneno.record.query.semanticsearch.validations.SearchRecordRelationshipFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidationUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.validations.filters.SearchFieldNameResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SemanticSearchValidationUtilsSpringConfig.class)
public class SemanticSearchSortValidatorsSpringConfig {

    /**
     * Declared once so that the same helper instance is injected into every validator below.
     */
    @Bean
    SortValidatorHelper sortValidatorHelper() {
        return new SortValidatorHelper();
    }

    @Bean
    MissingSearchFilterValidator missingSearchFilterValidator(
        SearchFieldsExtractor searchFieldsExtractor,
        SearchFieldNameResolver searchFieldNameResolver,
        SortValidatorHelper sortValidatorHelper
    ) {
        return new MissingSearchFilterValidator(searchFieldsExtractor, searchFieldNameResolver, sortValidatorHelper);
    }

    @Bean
    SimilarityScoreSortValidator similarityScoreSortValidator(SortValidatorHelper sortValidatorHelper) {
        return new SimilarityScoreSortValidator(sortValidatorHelper);
    }

    @Bean
    OneToManyRelationshipSortValidator oneToManyRelationshipSortValidator(
        SearchRecordRelationshipFetcher searchRecordRelationshipFetcher,
        SortValidatorHelper sortValidatorHelper
    ) {
        return new OneToManyRelationshipSortValidator(searchRecordRelationshipFetcher, sortValidatorHelper);
    }
}
