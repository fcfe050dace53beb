package com.torneno.record.query.semanticsearch.validations;

import com.torneno.record.query.semanticsearch.validations.filters.SemanticSearchFilterValidatorsSpringConfig;
import com.torneno.record.query.semanticsearch.validations.sort.SemanticSearchSortValidatorsSpringConfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * This config is meant to manage all the configurations
 * that have to do with validations related to Semantic Search,
 * and should comprise of multiple smaller Spring config files.
 */
@Configuration
@Import({
    SemanticSearchFilterValidatorsSpringConfig.class,
    SemanticSearchSortValidatorsSpringConfig.class
})
public class SemanticSearchValidatorsSpringConfig {

    @Bean
    BatchSizeValidator batchSizeValidator() {
        return new BatchSizeValidator();
    }

    @Bean
    NoAggregationValidator noAggregationValidator() {
        return new NoAggregationValidator();
    }

    // A failed result becomes an exception only when it is passed to this handler.
    @Bean
    SemanticSearchValidationResultHandler semanticSearchValidationResultHandler() {
        return new SemanticSearchValidationResultHandler();
    }

    // Spring injects every SemanticSearchValidator bean in the context, including any from the
    // imported configs. The list order decides which error is reported when several apply.
    @Bean
    CompositeSemanticSearchValidator compositeSemanticSearchValidator(
            List<SemanticSearchValidator> semanticSearchValidators
    ) {
        return new CompositeSemanticSearchValidator(semanticSearchValidators);
    }
}
