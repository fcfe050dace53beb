/*
 * Spring configuration that creates the record type fetcher and the two helpers built on it, the
 * relationship fetcher and the transformation metadata fetcher, so all three use one
 * SearchRecordTypeFetcher instance.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.record.query.semanticsearch.validations.SearchRecordRelationshipFetcher;
import com.torneno.record.relatedrecords.service.RelationshipServiceFactory;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SemanticSearchFetcherUtilsSpringConfig {

    @Bean
    SearchRecordTypeFetcher searchRecordTypeFetcher(
            ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
            RelationshipServiceFactory relationshipServiceFactory)
    {
        return new SearchRecordTypeFetcher(replicatedRecordTypeLookup, relationshipServiceFactory);
    }

    @Bean
    SearchRecordRelationshipFetcher searchRecordRelationshipFetcher(SearchRecordTypeFetcher searchRecordTypeFetcher, RelationshipServiceFactory relationshipServiceFactory) {
        // The constructor takes the relationship service factory first and the record type fetcher
        // second, the reverse of this method's parameter order.
        return new SearchRecordRelationshipFetcher(relationshipServiceFactory, searchRecordTypeFetcher);
    }

    @Bean
    SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        return new SemanticSearchQueryTransformationMetadataFetcher(searchRecordTypeFetcher);
    }

}
