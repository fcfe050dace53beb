/*
 * Indexes semantic search retrieval results by record type uuid, record field uuid and record
 * identifier, all read from each result's metadata, and turns them into search result values. The
 * constructor builds this index, keeping the highest-scoring result for each key, and also records
 * each record type's searched fields in first-seen order. The per-field methods return the
 * selected options as Value or TypedValue maps. computeCombinedSearchResultsMap scans every
 * searched field of a set of records for the single best score and reports that score, its text
 * and its field path. The maps are only filled during construction.
 */
package com.torneno.record.query.semanticsearch.queryresulthydration;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearchlowerlevel.CombinedSearchResultRetrievalKey;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class SearchResultsMapCreator {
  /**
   * After the constructor's merge, it holds exactly one result per key.
   */
  private final Map<RetrievalKey, RetrievalResult> retrievalKeyToResultsMap;
  // Searched field uuids per record type, used to find the most relevant source field and source content
  private final Map<String, Set<String>> recordTypeToSearchedFieldsMap;
  /**
   * Only matters when computeCombinedSearchResultsMap finds no match: true gives a similarity
   * score of 1.0, false a null score.
   */
  private final boolean containsSearchOperation;

  public SearchResultsMapCreator(
      List<RetrievalResult> retrievalResultList,
      boolean containsSearchOperation
  ) {
    this.containsSearchOperation = containsSearchOperation;
    this.retrievalKeyToResultsMap = new HashMap<>();
    this.recordTypeToSearchedFieldsMap = new HashMap<>();
    // A missing metadata key gives a null key part, which both the record key and HashMap accept.
    for (RetrievalResult retrievalResult : retrievalResultList) {
      Map<String, String> metadata = retrievalResult.getMetadata();
      String recordTypeUuid = metadata.get("recordTypeUuid");
      String recordFieldUuid = metadata.get("recordFieldUuid");
      String recordInstanceId = metadata.get("recordIdentifier");
      RetrievalKey retrievalKey = new RetrievalKey(recordTypeUuid, recordFieldUuid, recordInstanceId);

      // Several results can share the same key; keep only the one with the highest score
      retrievalKeyToResultsMap.merge(
          retrievalKey,
          retrievalResult,
          (existingRetrievalResult, newRetrievalResult) ->
              newRetrievalResult.getScore() > existingRetrievalResult.getScore() ? newRetrievalResult : existingRetrievalResult
      );

      // The LinkedHashSet keeps each field once, in first-seen order, and that order decides ties
      // in the combined scan.
      recordTypeToSearchedFieldsMap.computeIfAbsent(
              recordTypeUuid,
              key -> new LinkedHashSet<>())
          .add(recordFieldUuid);
    }
  }

  /**
   * Looks up the result for the metadata's record type, its searched field and this record id. If
   * no result exists, the values are null, but a selected option still gets an entry holding null.
   */
  public Map<String, Value> createIndividualFieldSearchResultsValueMap(
      SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
      String recordId,
      RecordSearchResultReference searchResultSelection) {
    RetrievalResult retrievalResult = getRetrievalResult(
        queryTransformationMetadata.recordType().getUuid(),
        queryTransformationMetadata.searchFieldUuid(),
        recordId);
    SearchResultsMapEntryMap searchResultValuesFromBKBResult = getSearchResultValuesFromBKBResult(searchResultSelection,
        retrievalResult);
    return searchResultValuesFromBKBResult.toValueMap();
  }

  /**
   * Does the same lookup as the Value variant but returns TypedValue keys and values, with the
   * score typed as double and the content as string.
   */
  public Map<TypedValue, TypedValue> createIndividualFieldSearchResultsTypedValueMap(
      SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
      String recordId,
      RecordSearchResultReference searchResultSelection) {
    RetrievalResult retrievalResult = getRetrievalResult(
        queryTransformationMetadata.recordType().getUuid(),
        queryTransformationMetadata.searchFieldUuid(),
        recordId);
    SearchResultsMapEntryMap searchResultValuesFromBKBResult = getSearchResultValuesFromBKBResult(searchResultSelection,
        retrievalResult);
    return searchResultValuesFromBKBResult.toTypedValueMap();
  }

  /**
   * Across all keys and all of their record types' searched fields, the strictly highest score
   * wins, so the first of several equal scores is kept. Example: 0.4 on field A of record 1 and
   * 0.8 on field B of record 2 give 0.8, with B's text and a source field path through record 2's
   * relationship uuids.
   */
  public Map<TypedValue, TypedValue> computeCombinedSearchResultsMap(
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      Set<CombinedSearchResultRetrievalKey> retrievalKeys,
      RecordSearchResultOption searchResultOption) {
    // Only the source field and content of the result with the best similarity score are used
    Double bestSimilarityScore = null;
    String bestSourceContent = null;
    String bestSourceField = null;
    for (CombinedSearchResultRetrievalKey retrievalKey : retrievalKeys) {
      SupportsReadOnlyReplicatedRecordType recordType = retrievalKey.recordType();
      String recordTypeUuid = recordType.getUuid();
      String recordId = retrievalKey.recordId();
      Set<String> searchedFields = recordTypeToSearchedFieldsMap.get(recordTypeUuid);
      // A record type without searched fields has no search results
      if (searchedFields != null) {
        for (String fieldUuid : searchedFields) {
          RetrievalResult retrievalResult = getRetrievalResult(recordTypeUuid, fieldUuid, recordId);
          if (retrievalResult == null) {
            continue;
          }
          Double score = retrievalResult.getScore();
          if (bestSimilarityScore == null || score > bestSimilarityScore) {
            bestSimilarityScore = score;
            bestSourceContent = retrievalResult.getText();
            bestSourceField = getSourceFieldReference(baseRecordType, retrievalKey, fieldUuid);
          }
        }
      }
    }
    if (bestSimilarityScore != null) {
      return createAllSearchFieldsMap(bestSimilarityScore, bestSourceContent, bestSourceField, searchResultOption);
    }
    // With a search operation but no matching result, the similarity score is 1.0 instead of null
    if (containsSearchOperation) {
      return createAllSearchFieldsMap(1.0, null, null, searchResultOption);
    }
    // With no match and no search operation, each selected option is still present, holding null.
    return createAllSearchFieldsMap(null, null, null, searchResultOption);
  }

  /**
   * Joins the parts with slashes: the base record type uuid, then the key's relationship uuids,
   * then the field uuid. Example: base B, relationship R and field F give "B/R/F".
   */
  private static String getSourceFieldReference(
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      CombinedSearchResultRetrievalKey retrievalKey,
      String fieldUuid) {
    List<String> fieldPath = new LinkedList<>();
    // Add the base record type uuid
    fieldPath.add(baseRecordType.getUuid());
    // Add the relationship path uuids (if any) from the CombinedSearchResultRetrievalKey
    fieldPath.addAll(retrievalKey.relationshipPathUuids());
    // Add the searched field uuid last
    fieldPath.add(fieldUuid);
    return String.join("/", fieldPath);
  }

  /**
   * Unlike the per-field maps, this map can carry a source field entry typed as a record field.
   * Each option the choice covers gets an entry even when its value is null.
   */
  private Map<TypedValue, TypedValue> createAllSearchFieldsMap(Double similarityScore, String sourceContent, String sourceField, RecordSearchResultOption searchResultOption) {
    Map<TypedValue, TypedValue> allSearchFieldsMap = new HashMap<>();
    switch (searchResultOption) {
      case ALL:
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SIMILARITY_SCORE.getName()), new TypedValue(AppianTypeLong.DOUBLE, similarityScore));
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SOURCE_CONTENT.getName()), new TypedValue(AppianTypeLong.STRING, sourceContent));
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SOURCE_FIELD.getName()), new TypedValue(CoreTypeLong.RECORD_FIELD, sourceField));
        break;
      case SIMILARITY_SCORE:
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SIMILARITY_SCORE.getName()), new TypedValue(AppianTypeLong.DOUBLE, similarityScore));
        break;
      case SOURCE_CONTENT:
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SOURCE_CONTENT.getName()), new TypedValue(AppianTypeLong.STRING, sourceContent));
        break;
      case SOURCE_FIELD:
        allSearchFieldsMap.put(new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SOURCE_FIELD.getName()), new TypedValue(CoreTypeLong.RECORD_FIELD, sourceField));
    }
    return allSearchFieldsMap;
  }

  private RetrievalResult getRetrievalResult(String recordTypeUuid, String recordFieldUuid, String recordId) {
    RetrievalKey retrievalKey = new RetrievalKey(recordTypeUuid, recordFieldUuid, recordId);
    return retrievalKeyToResultsMap.get(retrievalKey);
  }

  /**
   * Each pair holds a value and whether its option was selected. SOURCE_FIELD selects neither
   * pair, so a per-field SOURCE_FIELD selection produces an empty map. The switch expression has
   * no default, so these four cases cover every option.
   */
  private static SearchResultsMapEntryMap getSearchResultValuesFromBKBResult(
      RecordSearchResultReference searchResultSelection,
      RetrievalResult retrievalResult) {
    String sourceContent = retrievalResult != null ? retrievalResult.getText() : null;
    Double similarityScore = retrievalResult != null ? retrievalResult.getScore() : null;
    RecordSearchResultOption searchResultOption = searchResultSelection.getSearchResultOption();

    return switch (searchResultOption) {
      case ALL -> new SearchResultsMapEntryMap(
          Pair.of(similarityScore, true),
          Pair.of(sourceContent, true));
      case SIMILARITY_SCORE -> new SearchResultsMapEntryMap(
          Pair.of(similarityScore, true),
          Pair.of(null, false));
      case SOURCE_FIELD -> new SearchResultsMapEntryMap(
          Pair.of(null, false),
          Pair.of(null, false));
      case SOURCE_CONTENT -> new SearchResultsMapEntryMap(
          Pair.of(null, false),
          Pair.of(sourceContent, true));
    };
  }

  /**
   * The record's generated equals and hashCode over all three parts make it a map key, so a lookup
   * needs exactly matching strings, nulls included.
   */
  record RetrievalKey(String recordTypeUuid, String recordFieldUuid, String recordId) {
  }

  private record SearchResultsMapEntryMap(Pair<Double, Boolean> similarityScorePair, Pair<String, Boolean> sourceContentPair) {

    // An entry is added when its value is present or its option was selected,
    // so selected options keep their entry even when the value is null
    private Map<TypedValue, TypedValue> toTypedValueMap() {
      Map<TypedValue, TypedValue> result = new HashMap<>();
      if (similarityScorePair.getLeft() != null || similarityScorePair.getRight()) {
        result.put(
            new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SIMILARITY_SCORE.getName()),
            new TypedValue(AppianTypeLong.DOUBLE, similarityScorePair.getLeft())
        );
      }
      if (sourceContentPair.getLeft() != null || sourceContentPair.getRight()) {
        result.put(
            new TypedValue(AppianTypeLong.STRING, RecordSearchResultOption.SOURCE_CONTENT.getName()),
            new TypedValue(AppianTypeLong.STRING, sourceContentPair.getLeft())
        );
      }
      return result;
    }

    // An entry is added when its value is present or its option was selected,
    // so selected options keep their entry even when the value is null
    private Map<String, Value> toValueMap() {
      Map<String, Value> result = new HashMap<>();
      if (similarityScorePair.getLeft() != null || similarityScorePair.getRight()) {
        result.put(
            RecordSearchResultOption.SIMILARITY_SCORE.getName(),
            Type.DOUBLE.valueOf(similarityScorePair.getLeft())
        );
      }
      if (sourceContentPair.getLeft() != null || sourceContentPair.getRight()) {
        result.put(
            RecordSearchResultOption.SOURCE_CONTENT.getName(),
            Type.STRING.valueOf(sourceContentPair.getLeft())
        );
      }
      return result;
    }
  }

  /**
   * Package-private access to the index map itself rather than a copy.
   */
  Map<RetrievalKey, RetrievalResult> getRetrievalKeyToResultsMap() {
    return retrievalKeyToResultsMap;
  }
}
