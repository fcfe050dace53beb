/*
 * Spring configuration that wires the semantic search execution helpers: query parameter supply,
 * record identifier conversion, filter transformation at the standard and low-level layers, and
 * post-processing of results through augmenters and sorters. It imports the fetcher, augmenter,
 * service, sort, validator, type converter and tracing configurations. Spring resolves each bean
 * method's parameters by type from the beans in the context. The beans defined here are singletons
 * by default, so every consumer here receives the same record identifier converter instance.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.record.query.semanticsearch.queryresulthydration.SearchQueryResultsAugmenter;
import com.torneno.record.query.semanticsearch.service.SemanticSearchServiceClient;
import com.torneno.record.query.semanticsearch.service.SemanticSearchServiceSpringConfig;
import com.torneno.record.query.semanticsearch.sort.SearchQueryResultSorter;
import com.torneno.record.query.semanticsearch.sort.SemanticSearchSortSpringConfig;
import com.torneno.record.query.semanticsearch.sort.ToDataSubsetInvoker;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorsSpringConfig;
import com.torneno.record.query.semanticsearchlowerlevel.DocumentSecurityFilterTransformer;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSearchFilterTransformer;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSearchFilterTransformerImpl;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSearchQueryResultsAugmenter;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSearchResultsSorter;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSemanticSearchAugmenterSpringConfig;
import com.torneno.record.query.semanticsearchlowerlevel.LowLevelSemanticSearchQueryResultsPostProcessor;
import com.torneno.record.query.semanticsearchlowerlevel.SearchResultRelatedProjectionTransformer;
import com.torneno.record.query.semanticsearchlowerlevel.SearchResultsRelatedRecordDataSorter;
import com.torneno.record.query.semanticsearchlowerlevel.typeconverters.SemanticSearchTypeConvertersSpringConfig;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        // The augmenter configuration also imports SemanticSearchFetcherUtilsSpringConfig; Spring
        // processes a configuration class imported more than once only once.
        SemanticSearchFetcherUtilsSpringConfig.class,
        SemanticSearchAugmenterSpringConfig.class,
        LowLevelSemanticSearchAugmenterSpringConfig.class,
        SemanticSearchServiceSpringConfig.class,
        SemanticSearchSortSpringConfig.class,
        SemanticSearchValidatorsSpringConfig.class,
        SemanticSearchTypeConvertersSpringConfig.class,
        TracingSpringConfig.class
})
public class SemanticSearchExecutorHelperSpringConfig {

    @Bean
    SemanticSearchQueryParamsSupplier semanticSearchQueryParamsSupplier(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        return new SemanticSearchQueryParamsSupplier(searchRecordTypeFetcher);
    }

    @Bean
    SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter(){
        return new SemanticSearchRecordIdentifierConverter();
    }

    @Bean
    SemanticSearchQueryResultsPostProcessor semanticSearchQueryResultsPostProcessor(
            SearchQueryResultsAugmenter searchQueryResultsAugmenter,
            SearchQueryResultSorter searchQueryResultSorter){
        return new SemanticSearchQueryResultsPostProcessor(searchQueryResultsAugmenter, searchQueryResultSorter);
    }

    @Bean
    SemanticSearchQueryFilterTransformer semanticSearchQueryFilterTransformer(
            SemanticSearchServiceClient semanticSearchServiceClient,
            SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter,
            SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher){
        // The constructor order differs from the parameter order: the metadata fetcher comes
        // second and the identifier converter third.
        return new SemanticSearchQueryFilterTransformerImpl(
                semanticSearchServiceClient,
                semanticSearchQueryTransformationMetadataFetcher,
                semanticSearchRecordIdentifierConverter);
    }

    @Bean
    LowLevelSearchFilterTransformer lowLevelSearchFilterTransformer(
            SemanticSearchServiceClient semanticSearchServiceClient,
            SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher,
            SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter,
            SearchResultRelatedProjectionTransformer projectionUpdater,
            DocumentSecurityFilterTransformer documentSecurityFilterTransformer,
            SafeTracer tracer
    ){
        // Besides the standard transformer's three collaborators, the low-level transformer also
        // receives the related-projection transformer, the document security filter transformer
        // and the tracer.
        return new LowLevelSearchFilterTransformerImpl(
                semanticSearchServiceClient,
                semanticSearchQueryTransformationMetadataFetcher,
                semanticSearchRecordIdentifierConverter,
                projectionUpdater,
                documentSecurityFilterTransformer,
                tracer);
    }

    @Bean
    DocumentSecurityFilterTransformer documentSecurityFilterTransformer(){
        return new DocumentSecurityFilterTransformer();
    }

    // The bean is registered under the method name projectionUpdater, which is the same name the
    // low-level filter transformer's parameter uses.
    @Bean
    SearchResultRelatedProjectionTransformer projectionUpdater(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        return new SearchResultRelatedProjectionTransformer(searchRecordTypeFetcher);
    }

    @Bean
    LowLevelSemanticSearchQueryResultsPostProcessor lowLevelSemanticSearchQueryResultsPostProcessor(
            LowLevelSearchQueryResultsAugmenter lowLevelSearchQueryResultsAugmenter,
            LowLevelSearchResultsSorter lowLevelSearchResultsSorter
    ){
        return new LowLevelSemanticSearchQueryResultsPostProcessor(lowLevelSearchQueryResultsAugmenter, lowLevelSearchResultsSorter);
    }

    // The sorter receives the same ToDataSubsetInvoker that relatedRecordDataSorter uses, and the
    // low-level augmenter that is also handed to the post-processor.
    @Bean
    LowLevelSearchResultsSorter lowLevelSearchResultsSorter(LowLevelSearchQueryResultsAugmenter lowLevelSearchQueryResultsAugmenter,
                                                            ToDataSubsetInvoker toDataSubsetInvoker,
                                                            SearchResultsRelatedRecordDataSorter relatedRecordDataSorter){
        return new LowLevelSearchResultsSorter(
                lowLevelSearchQueryResultsAugmenter, toDataSubsetInvoker, relatedRecordDataSorter
        );
    }

    // Registered under the name relatedRecordDataSorter, which matches the parameter of
    // lowLevelSearchResultsSorter.
    @Bean
    SearchResultsRelatedRecordDataSorter relatedRecordDataSorter(ToDataSubsetInvoker toDataSubsetInvoker){
        return new SearchResultsRelatedRecordDataSorter(toDataSubsetInvoker);
    }

}
