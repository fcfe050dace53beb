/*
 * Wires the low-level semantic search validation beans. It imports the filter, sort and
 * executor-helper configurations, so their beans join this context. The composite validator
 * receives every LowLevelSemanticSearchValidator bean as a list: the batch-size and no-aggregation
 * validators declared here plus any from the imported configs. Spring's bean ordering sets the
 * list order, which decides which error the composite reports first.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations;

import com.torneno.record.query.semanticsearch.SemanticSearchExecutorHelperSpringConfig;
import com.torneno.record.query.semanticsearchlowerlevel.typeconverters.AdsQueryToSearchQueryConverter;
import com.torneno.record.query.semanticsearchlowerlevel.validations.filters.LowLevelSemanticSearchFilterValidatorsSpringConfig;
import com.torneno.record.query.semanticsearchlowerlevel.validations.sort.LowLevelSemanticSearchSortValidatorsSpringConfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({LowLevelSemanticSearchFilterValidatorsSpringConfig.class, LowLevelSemanticSearchSortValidatorsSpringConfig.class, SemanticSearchExecutorHelperSpringConfig.class})
public class LowLevelSemanticSearchValidatorsSpringConfig {
    @Bean
    LowLevelCompositeSemanticSearchValidator lowLevelCompositeSemanticSearchValidator(List<LowLevelSemanticSearchValidator> validators, AdsQueryToSearchQueryConverter converter) {
        return new LowLevelCompositeSemanticSearchValidator(validators, converter);
    }

    // Declared as its concrete type, which still implements the interface, so Spring includes it
    // in the composite's list.
    @Bean
    LowLevelBatchSizeValidator lowLevelBatchSizeValidator() {
        return new LowLevelBatchSizeValidator();
    }

    @Bean
    LowLevelNoAggregationValidator lowLevelNoAggregationValidator() {
        return new LowLevelNoAggregationValidator();
    }
}
