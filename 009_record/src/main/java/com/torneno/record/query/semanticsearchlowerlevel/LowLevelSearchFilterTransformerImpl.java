/*
 * Runs a semantic search for each semantic-search leaf filter in a query's criteria tree and
 * rewrites the query so that each such leaf becomes an IN filter on the record identifiers the
 * search returned. The public entry point opens a tracing span and returns the query unchanged,
 * with no results, when no semantic operator is present. Otherwise executeSearchAndUpdateQuery
 * walks logical expressions recursively, collecting every RetrievalResult into one list while
 * rebuilding the criteria. Search-result filters are applied to the retrieved results in memory
 * and removed from the criteria. Finally, the non-search-result projections are updated against
 * all collected results, and the results are returned alongside the rewritten query.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.expr.portable.Value;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.semanticsearch.QueryFilterConversions;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.SemanticSearchRecordIdentifierConverter;
import com.torneno.record.query.semanticsearch.service.SemanticSearchServiceClient;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchProjections;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * This class takes a {@link SearchQuery} and does the following:
 * - executes a semantic search for every relevant leaf search filter.
 * - combines these results from semantic search and transforms the overall SearchQuery in the following way:
 *     - replaces every leaf semantic search filter with an ID filter on every record ID returned from semantic search
 *     - updates every non search projection to incorporate the results from semantic search
 */
public class LowLevelSearchFilterTransformerImpl implements LowLevelSearchFilterTransformer {

    private final SemanticSearchServiceClient semanticSearchServiceClient;
    private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;
    private final SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter;
    private final SearchResultRelatedProjectionTransformer relatedProjectionTransformer;
    private final DocumentSecurityFilterTransformer documentSecurityFilterTransformer;
    private final SafeTracer tracer;

    public LowLevelSearchFilterTransformerImpl(
            SemanticSearchServiceClient semanticSearchServiceClient,
            SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher,
            SemanticSearchRecordIdentifierConverter semanticSearchRecordIdentifierConverter,
            SearchResultRelatedProjectionTransformer relatedProjectionTransformer,
            DocumentSecurityFilterTransformer documentSecurityFilterTransformer,
            SafeTracer tracer
    ) {
        this.semanticSearchServiceClient = semanticSearchServiceClient;
        this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
        this.semanticSearchRecordIdentifierConverter = semanticSearchRecordIdentifierConverter;
        this.relatedProjectionTransformer = relatedProjectionTransformer;
        this.documentSecurityFilterTransformer = documentSecurityFilterTransformer;
        this.tracer = tracer;
    }

    @Override
    public QueryAndSearchResults getSearchResultsAndUpdateQuery(SearchQuery query) {
        // Try-with-resources closes the span whether the inner call returns or throws.
        try (CloseableSpan span = tracer.createCloseableSpan("Smart Search Transform Filter")) {
            return getSearchResultsAndUpdateQueryInner(query);
        }
    }

    @NotNull
    private QueryAndSearchResults getSearchResultsAndUpdateQueryInner(SearchQuery query) {
        SearchCriteria originalCriteria = query.criteria();

        // Early exit: no search is run and the results list is empty, so callers see the original
        // query object.
        if (!ContainsSearchOperatorChecker.containsSemanticSearchOperator(originalCriteria)) {
            return new QueryAndSearchResults(query, List.of());
        }

        // The combined similarity score filter is looked up once over the whole original criteria
        // and passed down to every leaf, so each leaf's semantic results are post-filtered by it.
        Optional<SearchFilter> combinedSimilarityScoreFilter = CombinedSimilarityScoreFilterFetcher.getCombinedSimilarityScoreFilter(originalCriteria);
        // A missing combined filter is passed as null, which getApplicableSearchFilters treats as
        // "no extra filter".
        SearchResultsAndUpdatedCriteria searchResultsAndUpdatedCriteria =
                executeSearchAndUpdateQuery(query.recordTypeDefinition(), originalCriteria, combinedSimilarityScoreFilter.orElse(null));
        List<RetrievalResult> semanticSearchResults = searchResultsAndUpdatedCriteria.results;
        // Only the criteria is swapped at this step; projections and paging are copied from the
        // original query.
        SearchQuery queryWithUpdatedBaseCriteria = getQueryWithUpdatedCriteria(query, searchResultsAndUpdatedCriteria.queryObj);
        // Each non-search-result projection is updated with the results from every leaf search
        // together, not just the leaf it relates to.
        List<ComplexRecordProjection> updatedNonSearchProjections =
                queryWithUpdatedBaseCriteria.searchProjections().getNonSearchResultProjections().stream().map(
                        p -> relatedProjectionTransformer.updateProjection(p, semanticSearchResults)
                ).toList();
        // Search-result projections are carried over untouched; only the non-search ones are
        // replaced.
        SearchQuery queryWithUpdatedProjections = new SearchQuery(
                queryWithUpdatedBaseCriteria.recordTypeDefinition(),
                queryWithUpdatedBaseCriteria.criteria(),
                new SearchProjections(queryWithUpdatedBaseCriteria.searchProjections().getSearchResultProjections(), updatedNonSearchProjections),
                queryWithUpdatedBaseCriteria.searchPagingInfo()
        );
        return new QueryAndSearchResults(queryWithUpdatedProjections, semanticSearchResults);
    }

    /**
     * Returns the accumulated results and the rewritten criteria. For criteria that are neither a
     * logical expression nor a semantic search filter, the returned criteria is null and the
     * results are empty.
     */
    private SearchResultsAndUpdatedCriteria executeSearchAndUpdateQuery(
            SupportsReadOnlyReplicatedRecordType baseRecordType,
            SearchCriteria criteria,
            SearchFilter combinedSimilarityScoreFilter
    ) {
        // This list is shared by the mapping lambda below and by nested recursion, so results from
        // every leaf are appended in condition order.
        List<RetrievalResult> results = new ArrayList<>();
        SearchCriteria updatedCriteria = null;
        // Each direct condition is mapped to its replacement, and the expression's operator is
        // kept.
        if (criteria instanceof SearchLogicalExpression logicalExpression) {
            List<SearchCriteria> logicalExpressionConditions = logicalExpression.conditions();
            List<SearchCriteria> updatedLogicalExpressionCriteria = logicalExpressionConditions.stream().map(c -> {
                if (ContainsSearchOperatorChecker.searchCriteriaIsSemanticSearchFilter(c)) {
                    SearchFilter filter = (SearchFilter) c;
                    // Only direct siblings in the same expression count, and only search-result
                    // filters whose reference contains this leaf's field. For example,
                    // AND(semantic filter on field X, score filter on X's search result) applies
                    // the score filter to X's results.
                    List<SearchFilter> siblingSearchResultFilters = logicalExpressionConditions.stream()
                            .filter(SearchFilter.class::isInstance)
                            .map(SearchFilter.class::cast)
                            .filter(qf -> RecordSearchResultReference.isSearchResult(qf.field()))
                            .filter(qf -> {
                                RecordSearchResultReference recordSearchResultReference = new RecordSearchResultReference(qf.field());
                                return recordSearchResultReference.containsFieldReference(filter.field());
                            })
                            .toList();
                    // Sibling filters come first and the combined filter is appended last; the
                    // order does not change the outcome because all predicates are ANDed.
                    List<SearchFilter> allSearchResultsFilters = getApplicableSearchFilters(combinedSimilarityScoreFilter, siblingSearchResultFilters);

                    SearchResultsAndUpdatedCriteria searchResultsAndUpdatedCriteria =
                            executeSearchAndUpdateSearchFilter(baseRecordType, filter, allSearchResultsFilters);
                    results.addAll(searchResultsAndUpdatedCriteria.results);
                    return searchResultsAndUpdatedCriteria.queryObj;
                } else if (c instanceof SearchFilter filter && RecordSearchResultReference.isSearchResult(filter.field())) {
                    // search result filters are applied to the semantic search results, not to the query
                    return null;
                } else if (c instanceof SearchFilter filter) {
                    // Ordinary filters pass through unchanged.
                    return filter;
                } else if (c instanceof SearchLogicalExpression) {
                    // Nested expressions recurse with the same combined filter, and their results
                    // are merged into the shared list.
                    SearchResultsAndUpdatedCriteria searchResultsAndUpdatedCriteria =
                            executeSearchAndUpdateQuery(baseRecordType, c, combinedSimilarityScoreFilter);
                    results.addAll(searchResultsAndUpdatedCriteria.results);
                    return searchResultsAndUpdatedCriteria.queryObj;
                } else {
                    // Any other criteria kind is kept as is.
                    return c;
                }
            }).filter(Objects::nonNull).toList();
            // Null entries (the search-result filters) have been removed, so those filters no
            // longer reach the record query.
            updatedCriteria = new SearchLogicalExpression(logicalExpression.operator(), updatedLogicalExpressionCriteria);
        } else if (ContainsSearchOperatorChecker.searchCriteriaIsSemanticSearchFilter(criteria)) {
            SearchFilter filter = (SearchFilter) criteria;
            // A lone top-level semantic filter has no siblings, so only the combined filter, if
            // any, applies.
            List<SearchFilter> allSearchResultsFilters = getApplicableSearchFilters(combinedSimilarityScoreFilter, List.of());
            SearchResultsAndUpdatedCriteria updatedQueryFilter =
                    executeSearchAndUpdateSearchFilter(baseRecordType, filter, allSearchResultsFilters);
            results.addAll(updatedQueryFilter.results);
            updatedCriteria = updatedQueryFilter.queryObj;
        }

        return new SearchResultsAndUpdatedCriteria(results, updatedCriteria);
    }

    /**
     * Copies the siblings into a new mutable list so that the immutable toList() result is never
     * modified; a null combined filter adds nothing.
     */
    private static List<SearchFilter> getApplicableSearchFilters(SearchFilter combinedSimilarityScoreFilter, List<SearchFilter> siblingSearchResultFilters) {
        List<SearchFilter> allSearchResultsFilters = new ArrayList<>(siblingSearchResultFilters);
        if (combinedSimilarityScoreFilter != null) {
            allSearchResultsFilters.add(combinedSimilarityScoreFilter);
        }
        return allSearchResultsFilters;
    }

    /**
     * Performs one leaf search: fetch metadata, query the service, post-filter the results,
     * collect record identifiers and build an IN filter on the id source field named by the
     * metadata.
     */
    private SearchResultsAndUpdatedCriteria executeSearchAndUpdateSearchFilter(
            SupportsReadOnlyReplicatedRecordType baseRecordType,
            SearchFilter searchFilter,
            List<SearchFilter> searchResultFilters
    ) {
        // The search term is the string form of the filter's value.
        String searchTerm = searchFilter.value().toString();
        SemanticSearchQueryTransformationMetadata queryTransformationMetadata = semanticSearchQueryTransformationMetadataFetcher
                .get(baseRecordType.getUuid(), searchFilter.field(), searchTerm);
        List<RetrievalResult> searchResults = semanticSearchServiceClient.querySemanticSearch(queryTransformationMetadata);
        List<RetrievalResult> filteredResults = filterSearchResults(searchResults, searchResultFilters);
        // Identifiers come only from the filtered results, so the IN filter matches exactly the
        // records that passed every search-result filter.
        List<String> idsToFilterOn = getResultRecordIds(filteredResults);

        // The target record type comes from the metadata, not from the base record type passed in.
        SupportsReadOnlyReplicatedRecordType targetRecordType = queryTransformationMetadata.recordType();
        ReadOnlyRecordSourceField recordIdSourceField = targetRecordType.getRecordIdSourceField();
        // The identifier strings are converted to a Value typed for the target type's record id
        // source field.
        Value<?> idsToFilterOnValue = semanticSearchRecordIdentifierConverter.convertToValue(idsToFilterOn, recordIdSourceField);

        SearchFilter updatedQueryFilter = new SearchFilter(queryTransformationMetadata.idSourceFieldUuid(), FilterOperator.IN, idsToFilterOnValue);
        SearchCriteria updatedCriteria = updatedQueryFilter;
        // Only document record types get their criteria wrapped by the security transformer; other
        // types keep the bare IN filter.
        if (targetRecordType.isDocumentRecordType()) {
            updatedCriteria = documentSecurityFilterTransformer.applyDocumentSecurity(targetRecordType, queryTransformationMetadata, updatedQueryFilter);
        }
        // The filtered results are returned rather than the raw ones, so projection updates and
        // the caller see the same set that the IN filter uses.
        return new SearchResultsAndUpdatedCriteria(filteredResults, updatedCriteria);
    }

    private static List<RetrievalResult> filterSearchResults(
            List<RetrievalResult> searchResults,
            List<SearchFilter> searchResultFilters
    ) {
        // Each search-result filter becomes a predicate over a RetrievalResult.
        List<Predicate<RetrievalResult>> postprocessingFilters = searchResultFilters.stream().map(
                QueryFilterConversions::convertQueryFilterToPredicate
        ).toList();

        // A result is kept only if every predicate passes. An empty predicate list keeps every
        // result, and && stops testing predicates once one fails.
        return searchResults.stream().filter(rr -> postprocessingFilters.stream().reduce(
                true, (acc, filter) -> acc && filter.test(rr), (acc, b) -> acc && b
        )).toList();
    }

    /**
     * Reads the "recordIdentifier" metadata entry of each result. Results without it are skipped,
     * and duplicates and order are kept.
     */
    private static List<String> getResultRecordIds(List<RetrievalResult> resultsToFilterOn) {
        return resultsToFilterOn.stream()
                .map(RetrievalResult::getMetadata)
                .map(metadata -> metadata.get("recordIdentifier"))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Builds a new query with the given criteria and the original record type, projections and
     * paging.
     */
    private static SearchQuery getQueryWithUpdatedCriteria(SearchQuery originalQuery, SearchCriteria updatedCriteria) {
        return new SearchQuery(
                originalQuery.recordTypeDefinition(), updatedCriteria,
                originalQuery.searchProjections(),
                originalQuery.searchPagingInfo()
        );
    }

    /**
     * Pairs the collected results with the rewritten criteria; queryObj is null in the unmatched
     * case of executeSearchAndUpdateQuery.
     */
    private record SearchResultsAndUpdatedCriteria(
            List<RetrievalResult> results,
            SearchCriteria queryObj
    ) {
    }
}
