/*
 * Adds semantic search result data to each row of intermediate query results. For each row map and
 * each search-result projection, it fetches the projection's metadata and follows its
 * relationshipPath through nested relationship maps, or arrays of maps, down to the record level.
 * At that level it creates or merges a "searchResults" entry. All values come from one
 * SearchResultsMapCreator built per call from the retrieval results; all-search-fields references
 * use combined retrieval keys taken from the record's data, and other references use a per-field
 * map for the record id. Row maps are changed in place and rewrapped in new TypedValues that keep
 * the original instance type.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.queryresulthydration.SearchResultsMapCreator;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LowLevelSearchQueryResultsAugmenter {
    private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;
    private final CombinedSearchResultRetrievalKeyFetcher combinedSearchResultRetrievalKeyFetcher;
    private final FeatureToggleClient featureToggleClient;

    public LowLevelSearchQueryResultsAugmenter(
            SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher,
            CombinedSearchResultRetrievalKeyFetcher combinedSearchResultRetrievalKeyFetcher,
            FeatureToggleClient featureToggleClient) {
        this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
        this.combinedSearchResultRetrievalKeyFetcher = combinedSearchResultRetrievalKeyFetcher;
        this.featureToggleClient = featureToggleClient;
    }

    public List<TypedValue> execute(
            List<TypedValue> intermediateQueryResultsData,
            List<RecordSearchResultReference> searchResultProjections,
            List<RetrievalResult> semanticSearchResults,
            boolean containsSearchFilter) {

        List<TypedValue> augmentedQueryResults = new ArrayList<>();
        // Built once per call and shared across every row and every projection.
        SearchResultsMapCreator searchResultsMapCreator = new SearchResultsMapCreator(semanticSearchResults, containsSearchFilter);

        for (TypedValue queryResultTv : intermediateQueryResultsData) {
            // Each row's value is taken as a map keyed by TypedValue; the unchecked cast fails at
            // use if it is not one.
            Map<TypedValue, TypedValue> recordMap = (Map<TypedValue, TypedValue>) queryResultTv.getValue();
            for (RecordSearchResultReference searchResultSelection : searchResultProjections) {
                // Metadata is fetched again for every row and every projection, so the fetcher is
                // called rows × projections times.
                SemanticSearchQueryTransformationMetadata semanticSearchQueryTransformationMetadata =
                        semanticSearchQueryTransformationMetadataFetcher.get(searchResultSelection);
                // Projections are applied in sequence to the same map, so later projections can
                // merge into the "searchResults" entry left by earlier ones.
                recordMap = updateQueryResultDict(
                        recordMap,
                        semanticSearchQueryTransformationMetadata,
                        semanticSearchQueryTransformationMetadata.relationshipPath(),
                        searchResultSelection,
                        searchResultsMapCreator);
            }
            // The new TypedValue keeps the row's instance type but holds the changed map.
            TypedValue augmentedTv = new TypedValue(queryResultTv.getInstanceType(), recordMap);
            augmentedQueryResults.add(augmentedTv);
        }
        return augmentedQueryResults;
    }

    /**
     * Recursion ends when the path is null or empty, meaning the current map is the record that
     * owns the searched field.
     */
    private Map<TypedValue, TypedValue> updateQueryResultDict(
            Map<TypedValue, TypedValue> queryResultDict,
            SemanticSearchQueryTransformationMetadata semanticSearchQueryTransformationMetadata,
            List<String> relationshipPath,
            RecordSearchResultReference searchResultSelection,
            SearchResultsMapCreator searchResultsMapCreator) {
        if (relationshipPath == null || relationshipPath.isEmpty()) {
            return addSearchResultValueToRecord(
                    queryResultDict,
                    semanticSearchQueryTransformationMetadata,
                    searchResultSelection,
                    searchResultsMapCreator);
        }
        // walk down the relationship path, one relationship per recursion level
        TypedValue relationshipTv = queryResultDict.get(AugmenterTypedValueUtils.tvString(relationshipPath.get(0)));
        // A missing relationship becomes a NULL-typed placeholder. Neither map branch applies to
        // it, so nothing is added below, but the placeholder is still stored under the
        // relationship key.
        if (relationshipTv == null) {
            relationshipTv = new TypedValue(AppianTypeLong.NULL, null);
        }

        // The next path is null after the last relationship, which the recursion treats the same
        // as an empty path. subList is a view of the path, not a copy.
        List<String> nextRelationshipPath = null;
        if (relationshipPath.size() > 1) {
            nextRelationshipPath = relationshipPath.subList(1, relationshipPath.size());
        }

        // A single related record is changed in place, so the recursive return value can be
        // ignored.
        if (AugmenterTypedValueUtils.isTvMapBased(relationshipTv)) {
            Map<TypedValue, TypedValue> relationshipDict = (Map<TypedValue, TypedValue>) relationshipTv.getValue();
            updateQueryResultDict(relationshipDict, semanticSearchQueryTransformationMetadata, nextRelationshipPath, searchResultSelection, searchResultsMapCreator);
        } else if (AugmenterTypedValueUtils.isTvMapListBased(relationshipTv)) {
            // Each element of the related-record array is replaced by the recursion's return
            // value, which is the same map after in-place changes.
            Object[] relationshipDict = (Object[]) relationshipTv.getValue();
            for (int i = 0; i < relationshipDict.length; i++) {
                relationshipDict[i] = updateQueryResultDict(
                        (Map<TypedValue, TypedValue>) relationshipDict[i],
                        semanticSearchQueryTransformationMetadata,
                        nextRelationshipPath,
                        searchResultSelection,
                        searchResultsMapCreator);
            }
        }
        // Writes the relationship value back; the stored entry only changes when a placeholder was
        // created.
        queryResultDict.put(AugmenterTypedValueUtils.tvString(relationshipPath.get(0)), relationshipTv);
        return queryResultDict;
    }

    /**
     * Adds or merges this projection's search result map into the record's "searchResults" entry.
     */
    private Map<TypedValue, TypedValue> addSearchResultValueToRecord(
            Map<TypedValue, TypedValue> recordDict,
            SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
            RecordSearchResultReference searchResultSelection,
            SearchResultsMapCreator searchResultsMapCreator) {
        // The record id is the string form of the value under the metadata's id source field key;
        // only the individual-field branch uses it.
        String recordId = String.valueOf(recordDict.get(AugmenterTypedValueUtils.tvString(queryTransformationMetadata.idSourceFieldUuid())).getValue());
        Map<TypedValue, TypedValue> currentSelectionSearchResultsMap;
        // All-search-fields references combine results across retrieval keys derived from the
        // record's data; other references build one field's map for this record id.
        if (searchResultSelection.isAllSearchFieldsReference()) {
            currentSelectionSearchResultsMap =
                    getCombinedSearchResultsMap(recordDict, queryTransformationMetadata, searchResultsMapCreator, searchResultSelection.getSearchResultOption());
        } else {
            currentSelectionSearchResultsMap = searchResultsMapCreator
                    .createIndividualFieldSearchResultsTypedValueMap(queryTransformationMetadata, recordId, searchResultSelection);
        }

        TypedValue searchResultsValue;
        // An existing "searchResults" entry, for example one written by an earlier projection on
        // the same row, is merged instead of replaced.
        if (recordDict.containsKey(AugmenterTypedValueUtils.tvString("searchResults"))) {
            TypedValue recordSearchResultsTv = recordDict.get(AugmenterTypedValueUtils.tvString("searchResults"));
            searchResultsValue = getUpdatedSearchResultsForRecord(recordSearchResultsTv,
                    queryTransformationMetadata,
                    currentSelectionSearchResultsMap,
                    featureToggleClient);
        } else {
            Map<TypedValue, TypedValue> singleFieldDict = new HashMap<>();

            // A new "searchResults" map starts with a single entry keyed by
            // SearchResultsKeyBuilder.
            singleFieldDict.put(SearchResultsKeyBuilder.buildKey(featureToggleClient, queryTransformationMetadata), AugmenterTypedValueUtils.tvMap(currentSelectionSearchResultsMap));
            searchResultsValue = AugmenterTypedValueUtils.tvMap(singleFieldDict);
        }

        // Written back in both branches, even though the merge branch already changed the existing
        // value in place.
        recordDict.put(AugmenterTypedValueUtils.tvString("searchResults"), searchResultsValue);
        return recordDict;
    }

    private Map<TypedValue, TypedValue> getCombinedSearchResultsMap(Map<TypedValue, TypedValue> recordDict, SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
                                                                    SearchResultsMapCreator searchResultsMapCreator, RecordSearchResultOption searchResultOption) {
        // The record type uuid comes from the metadata's record type, and the retrieval keys
        // depend on the record's own field values.
        String baseRecordTypeUuid = queryTransformationMetadata.recordType().getUuid();
        Set<CombinedSearchResultRetrievalKey> retrievalKeys = combinedSearchResultRetrievalKeyFetcher.get(baseRecordTypeUuid, recordDict);
        return searchResultsMapCreator.computeCombinedSearchResultsMap(queryTransformationMetadata.recordType(), retrievalKeys, searchResultOption);
    }

    /**
     * If the key already exists, the old entries are merged into the new map and the existing
     * TypedValue is pointed at it; otherwise a new entry is added. The same TypedValue is
     * returned.
     */
    private TypedValue getUpdatedSearchResultsForRecord(TypedValue searchResultsValueForEntireRecord,
                                                        SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
                                                        Map<TypedValue, TypedValue> searchResultsMap, FeatureToggleClient featureToggleClient) {
        Map<TypedValue, TypedValue> searchResultsValueForEntireRecordDict = (Map<TypedValue, TypedValue>) searchResultsValueForEntireRecord.getValue();
        var searchResultEntryKey = SearchResultsKeyBuilder.buildKey(featureToggleClient, queryTransformationMetadata);

        // Example of the merge for an existing key: old {a, b} and new {b', c} give {a, b, c},
        // because the old entries are copied over the new ones, so existing values win on shared
        // keys.
        if (searchResultsValueForEntireRecordDict.containsKey(searchResultEntryKey)){
            updateSearchResultsForSingleField(queryTransformationMetadata, searchResultsMap, searchResultsValueForEntireRecordDict, featureToggleClient);
            TypedValue existingSearchResultsTv = searchResultsValueForEntireRecordDict.get(searchResultEntryKey);
            // setValue changes the TypedValue already held by the record's map, so no put is
            // needed for this key.
            existingSearchResultsTv.setValue(searchResultsMap);
        } else {
            searchResultsValueForEntireRecordDict.put(searchResultEntryKey, AugmenterTypedValueUtils.tvMap(searchResultsMap));
        }
        return searchResultsValueForEntireRecord;
    }

    /**
     * Copies every entry of the field's existing map into searchResultsMap, overwriting any keys
     * the two share.
     */
    private void updateSearchResultsForSingleField(SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
                                                    Map<TypedValue, TypedValue> searchResultsMap,
                                                    Map<TypedValue, TypedValue> searchResultsValueForEntireRecordDict, FeatureToggleClient featureToggleClient) {
        TypedValue searchResultsForSingleField = searchResultsValueForEntireRecordDict.get(SearchResultsKeyBuilder.buildKey(featureToggleClient, queryTransformationMetadata));
        Map<TypedValue, TypedValue> searchResultsForSingleFieldDict = (Map<TypedValue, TypedValue>) searchResultsForSingleField.getValue();
        searchResultsMap.putAll(searchResultsForSingleFieldDict);
    }
}
