/*
 * Spring configuration that supplies the field-name extractor and the field-name resolver used by
 * semantic search validation. It imports the fetcher configuration alongside them.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchFetcherUtilsSpringConfig;
import com.torneno.record.query.semanticsearch.validations.filters.SearchFieldNameResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SemanticSearchFetcherUtilsSpringConfig.class)
public class SemanticSearchValidationUtilsSpringConfig {

    @Bean
    SearchFieldsExtractor searchResultFieldsExtractor() {
        return new SearchFieldsExtractor();
    }

    /**
     * Spring injects the record type fetcher parameter from the application context.
     */
    @Bean
    SearchFieldNameResolver searchFieldNameResolver(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        return new SearchFieldNameResolver(searchRecordTypeFetcher);
    }
}
