/*
 * Rewrites a record query so that each filter with the "search" operator becomes an "in" filter on
 * record identifiers returned by the semantic search service, and hands back the rewritten query
 * together with the raw retrieval results. getSearchResultsAndUpdateQuery starts from the cleaned
 * query in the params and only walks the logical expression tree when a search filter appears
 * somewhere in it. executeSearchAndUpdateQuery walks one level, recurses into nested expressions
 * and gathers results from every level into one list. It drops filters on search results, which
 * instead narrow the ids of sibling search filters. executeSearchAndUpdateSearchFilter turns one
 * search filter into its id filter through the metadata fetcher, the service client and the
 * identifier converter.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.service.SemanticSearchServiceClient;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;
import com.torneno.type.cdt.value.RecordQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class SemanticSearchQueryFilterTransformerImpl implements SemanticSearchQueryFilterTransformer {

    /**
     * The three collaborators below are used once per search filter, in the order metadata
     * fetcher, service client, identifier converter.
     */
    private final SemanticSearchServiceClient semanticSearchServiceClient;
    private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;
    private final SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter;

    public SemanticSearchQueryFilterTransformerImpl(SemanticSearchServiceClient semanticSearchServiceClient,
            SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher,
            SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter) {
        this.semanticSearchServiceClient = semanticSearchServiceClient;
        this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
        this.semanticSearchRecordIdentifierConverter = semanticSearchRecordIdentifierConverter;
    }

    @Override
    public QueryAndSearchResults getSearchResultsAndUpdateQuery(SemanticSearchQueryParams semanticSearchQueryParams,
                                                                String baseRecordTypeUuid, AppianScriptContext context) {
        Value<Record> cleanedQuery = semanticSearchQueryParams.getCleanedQueryForDelegate();
        // A query with no logical expression has no filters to rewrite, so it passes through
        // unchanged with an empty result list.
        if (cleanedQuery.getValue().getValue("logicalExpression").isNull()) {
            return new QueryAndSearchResults(cleanedQuery, List.of());
        }

        RecordQuery recordQuery = new RecordQuery(cleanedQuery);
        LogicalExpression originalLogicalExpression = recordQuery.getLogicalExpression();
        // This stays empty when no search filter is found, so callers always receive a non-null
        // list.
        List<RetrievalResult> semanticSearchResults = List.of();

        // This is false for a null expression and true for a search filter at any nesting depth,
        // so deep search filters also trigger the rewrite.
        if (SemanticSearchQueryFilterUtils.containsSemanticSearchOperator(originalLogicalExpression)) {
            SearchResultsAndUpdatedQuery<List<Object>> searchResultsAndUpdatedQuery = executeSearchAndUpdateQuery(
                    baseRecordTypeUuid, originalLogicalExpression.getLogicalExpressionOrFilterOrSearch(), context);

            semanticSearchResults = searchResultsAndUpdatedQuery.results();

            // The new expression keeps the original operator, such as AND, but takes the rewritten
            // children; the rest of the cleaned query, including paging, is left as it was.
            LogicalExpression updatedLogicalExpression = new LogicalExpression();
            updatedLogicalExpression.setOperator(originalLogicalExpression.getOperator());
            updatedLogicalExpression.setLogicalExpressionOrFilterOrSearch(searchResultsAndUpdatedQuery.queryObject());

            recordQuery.setLogicalExpression(updatedLogicalExpression);
        }

        return new QueryAndSearchResults(recordQuery.toValue(), semanticSearchResults);
    }

    /**
     * Iterate through the logicalExpressionObjects and transform each item.
     * A search filter is run against the semantic search service and replaced with a generated QueryFilter
     * on the matching record ids; the results of the search are saved for post-processing.
     * Filters on search results are dropped, other filters are kept, and nested logical expressions
     * are transformed recursively.
     */
    private SearchResultsAndUpdatedQuery<List<Object>> executeSearchAndUpdateQuery(
            String baseRecordTypeUuid,
            List<Object> logicalExpressionObjects,
            AppianScriptContext context) {
        List<RetrievalResult> results = new ArrayList<>();

        // Each child maps to a Variant of its rewritten value, to null (dropped by the filter
        // below), or to itself when it is neither a QueryFilter nor a LogicalExpression; surviving
        // children keep their order.
        List<Object> updatedLogicalExpressionObjects = logicalExpressionObjects.stream().map(
                logicalExpressionObject -> {
                    if (SemanticSearchQueryFilterUtils.objectIsSemanticSearchFilter(logicalExpressionObject)) {
                        QueryFilter queryFilter = (QueryFilter) logicalExpressionObject;
                        // Sibling search-result filters come only from this same list, not from
                        // parent or nested expressions, and one applies only if its search-result
                        // reference contains this search filter's field.
                        List<QueryFilter> searchResultFilters = logicalExpressionObjects.stream()
                                .filter(QueryFilter.class::isInstance)
                                .map(QueryFilter.class::cast)
                                .filter(qf -> RecordSearchResultReference.isSearchResult(qf.getField()))
                                .filter(qf -> {
                                    RecordSearchResultReference recordSearchResultReference =
                                            new RecordSearchResultReference(qf.getField());
                                    return recordSearchResultReference.containsFieldReference(queryFilter.getField());
                                })
                                .toList();
                        SearchResultsAndUpdatedQuery<QueryFilter> updatedQueryFilter = executeSearchAndUpdateSearchFilter(baseRecordTypeUuid, context,
                                queryFilter, searchResultFilters);
                        // results is shared by every child at this level; the stream is
                        // sequential, so appending from inside the lambda keeps the children's
                        // order.
                        results.addAll(updatedQueryFilter.results());
                        return new Variant(updatedQueryFilter.queryObject().toValue());
                    }

                    // This check must follow the search-filter branch and precede the plain-filter
                    // branch, or filters on search results would stay in the query sent on.
                    if (logicalExpressionObject instanceof QueryFilter queryFilter
                            && RecordSearchResultReference.isSearchResult(queryFilter.getField())) {
                        // remove filter on search result as they aren't valid in the final pre-processed query
                        // will be applied as a "post-processing filter" to search results
                        return null;
                    }

                    // Plain filters are re-wrapped as a Variant of their value, the same form as
                    // the other rewritten children.
                    if (logicalExpressionObject instanceof QueryFilter queryFilter) {
                        return new Variant(queryFilter.toValue());
                    }

                    // A nested expression is rewritten with the same base record type, and its
                    // results are merged into this level's list.
                    if (logicalExpressionObject instanceof LogicalExpression logicalExpression) {
                        LogicalExpression updatedLogicalExpression = new LogicalExpression();
                        updatedLogicalExpression.setOperator(logicalExpression.getOperator());
                        SearchResultsAndUpdatedQuery<List<Object>> searchResultsAndUpdatedFilter = executeSearchAndUpdateQuery(
                                baseRecordTypeUuid, logicalExpression.getLogicalExpressionOrFilterOrSearch(), context);
                        results.addAll(searchResultsAndUpdatedFilter.results());
                        updatedLogicalExpression.setLogicalExpressionOrFilterOrSearch(
                                searchResultsAndUpdatedFilter.queryObject());
                        return new Variant(updatedLogicalExpression.toValue());
                    }

                    // Objects of any other kind pass through untouched.
                    return logicalExpressionObject;
                }
        ).filter(Objects::nonNull).toList();

        return new SearchResultsAndUpdatedQuery<>(results, updatedLogicalExpressionObjects);
    }

    private SearchResultsAndUpdatedQuery<QueryFilter> executeSearchAndUpdateSearchFilter(
            String baseRecordTypeUuid, AppianScriptContext context, QueryFilter queryFilter, List<QueryFilter> siblingSearchResultFilters) {
        // The filter value is cast to a string using the session, so a non-string value is
        // converted rather than rejected.
        String searchTerm = (String) Type.STRING.castStorage(queryFilter.getValue(), context.getSession());
        // The filter field may be a relationship path, in which case the searched record type is a
        // related type and the id field uuid carries the same path.
        SemanticSearchQueryTransformationMetadata queryTransformationMetadata = semanticSearchQueryTransformationMetadataFetcher.get(
                baseRecordTypeUuid,
                queryFilter.getField(),
                searchTerm
        );
        // Each sibling search-result filter becomes a predicate over a retrieval result.
        List<Predicate<RetrievalResult>> postprocessingFilters = siblingSearchResultFilters.stream()
                .map(QueryFilterConversions::convertQueryFilterToPredicate)
                .toList();
        List<RetrievalResult> searchResults = semanticSearchServiceClient.querySemanticSearch(queryTransformationMetadata);
        // A result is kept only if every predicate accepts it, and with no predicates the reduce
        // returns its identity true, so every result is kept. For example, three results with one
        // predicate rejecting the second give the ids of the first and third. Results with no
        // "recordIdentifier" metadata entry are skipped.
        List<String> idsToFilterOn = searchResults.stream()
                .filter(rr -> postprocessingFilters.stream()
                        .reduce(true, (acc, filter) -> acc && filter.test(rr), (acc, b) -> acc && b))
                .map(RetrievalResult::getMetadata)
                .map(metadata -> metadata.get("recordIdentifier"))
                .filter(Objects::nonNull)
                .toList();

        ReadOnlyRecordSourceField recordIdSourceField = queryTransformationMetadata.recordType().getRecordIdSourceField();
        // The string ids are converted to the id field's value type; an unsupported id type throws
        // SemanticSearchRuntimeException here.
        Value<?> idsToFilterOnValue = semanticSearchRecordIdentifierConverter.convertToValue(idsToFilterOn, recordIdSourceField);
        QueryFilter updatedQueryFilter = createUpdatedQueryFilter(queryTransformationMetadata.idSourceFieldUuid(), idsToFilterOnValue);
        // The full search result list is returned, not only the results that passed the
        // predicates, so post-processing sees every retrieval.
        return new SearchResultsAndUpdatedQuery<>(searchResults, updatedQueryFilter);
    }

    /**
     * Builds a filter that keeps only records whose identifier field, or the related identifier
     * reached through a relationship path, is in the given ids.
     */
    private static QueryFilter createUpdatedQueryFilter(String fieldUuid, Value<?> ids) {
        QueryFilter updatedQueryFilter = new QueryFilter();
        updatedQueryFilter.setField(fieldUuid);
        updatedQueryFilter.setValue(ids);
        updatedQueryFilter.setOperator(FilterOperator.IN.getSymbol());
        return updatedQueryFilter;
    }

    /**
     * Simple container for holding intermediate search results and the updated query object
     *
     * @param results the results returned from the semantic search before conversion to ids and filtering
     * @param queryObject the updated query object after the search has occurred and search filters have converted to id filters
     * @param <T> The type of the updated query return from the search. Currently either QueryFilter or List<Object>
     */
    private record SearchResultsAndUpdatedQuery<T>(List<RetrievalResult> results, T queryObject) {
    }

}
