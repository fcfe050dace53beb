/*
 * Adds semantic search result values to each row returned by a query. For every row and every
 * search result selection, it fetches that selection's transformation metadata and follows its
 * relationship path down through nested dictionaries or dictionary arrays. At the target record it
 * writes the values under a "searchResults" dictionary keyed by the searched field uuid. The
 * values come from one SearchResultsMapCreator built per call, which looks up the best-scoring
 * retrieval result for a record type, field and record id. On the way back up, each level rebuilds
 * its dictionary with set and rewraps it in its original type.
 */
package com.torneno.record.query.semanticsearch.queryresulthydration;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.documentChat.models.knowledgeBase.RetrievalResult;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class SearchQueryResultsAugmenter {

  private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;

  public SearchQueryResultsAugmenter(SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher) {
    this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
  }

  /**
   * Each row's value must be an ImmutableDictionary or the cast fails. Selections are applied in
   * list order, each one working on the dictionary the previous one produced, so several
   * selections on the same field end up in one combined field entry. With an empty selections
   * list, rows keep their content and are only rewrapped in new Variants.
   */
  public Variant[] execute(
      Variant[] intermediateQueryResults,
      List<RecordSearchResultReference> searchResultSelections,
      List<RetrievalResult> semanticSearchResults,
      AppianScriptContext context) {
    Variant[] augmentedQueryResults = new Variant[intermediateQueryResults.length];
    // The flag is passed as false, and the per-field lookup used here never reads that flag.
    SearchResultsMapCreator searchResultsMapCreator = new SearchResultsMapCreator(semanticSearchResults, false);
    for (int i = 0; i < intermediateQueryResults.length; i++) {
      ImmutableDictionary queryResultDict = (ImmutableDictionary) intermediateQueryResults[i].getValue();
      for (RecordSearchResultReference searchResultSelection : searchResultSelections) {
        SemanticSearchQueryTransformationMetadata semanticSearchQueryTransformationMetadata =
            semanticSearchQueryTransformationMetadataFetcher.get(searchResultSelection);
        queryResultDict = updateQueryResultDict(
            context,
            queryResultDict,
            semanticSearchQueryTransformationMetadata,
            semanticSearchQueryTransformationMetadata.relationshipPath(),
            searchResultSelection,
            searchResultsMapCreator);
      }
      // The row's own type wraps the updated dictionary, so each output row keeps its input type.
      augmentedQueryResults[i] = new Variant(intermediateQueryResults[i].getType().valueOf(queryResultDict));
    }
    return augmentedQueryResults;
  }

  /**
   * Recursive descent: each level takes the first relationship name, updates the related value,
   * and sets it back on the parent. A null or empty path means the current dictionary is the
   * target record. Example: with path [a, b], the record at row.a.b gets its search results, then
   * a is rebuilt with the new b, then the row with the new a.
   */
  private ImmutableDictionary updateQueryResultDict(
      AppianScriptContext context,
      ImmutableDictionary queryResultDict,
      SemanticSearchQueryTransformationMetadata semanticSearchQueryTransformationMetadata,
      List<String> relationshipPath,
      RecordSearchResultReference searchResultSelection,
      SearchResultsMapCreator searchResultsMapCreator) {
    if (relationshipPath != null && !relationshipPath.isEmpty()) {
      Value relationshipValue = queryResultDict.getValue(relationshipPath.get(0));
      List<String> nextRelationshipPath = null;
      // A one-element path leaves nextRelationshipPath null, and the recursive call treats null
      // like an empty path, so the results are written at that next level.
      if (relationshipPath.size() > 1) {
        nextRelationshipPath = relationshipPath.subList(1, relationshipPath.size());
      }
      Value augmentedValue = relationshipValue;
      // A related value that is neither a dictionary nor a dictionary array is set back unchanged.
      if (relationshipValue.getValue() instanceof ImmutableDictionary relationshipDict) {
        relationshipDict = updateQueryResultDict(
            context,
            relationshipDict,
            semanticSearchQueryTransformationMetadata,
            nextRelationshipPath,
            searchResultSelection,
            searchResultsMapCreator
        );
        augmentedValue = relationshipValue.getType().valueOf(relationshipDict);
      } else if (relationshipValue.getValue() instanceof ImmutableDictionary[] relationshipDicts) {
        // The array returned by getValue has its elements overwritten in place before it is
        // rewrapped.
        for (int i = 0; i < relationshipDicts.length; i++) {
          relationshipDicts[i] = updateQueryResultDict(
              context,
              relationshipDicts[i],
              semanticSearchQueryTransformationMetadata,
              nextRelationshipPath,
              searchResultSelection,
              searchResultsMapCreator
          );
        }
        augmentedValue = relationshipValue.getType().valueOf(relationshipDicts);
      }
      return queryResultDict.set(relationshipPath.get(0), augmentedValue);
    }
    return addSearchResultValueToRecord(
        context,
        queryResultDict,
        semanticSearchQueryTransformationMetadata,
        searchResultSelection,
        searchResultsMapCreator);
  }

  /**
   * Reads the record id from the id source field cast to a string, looks up that record's values
   * for the selection, and stores them as searchResults, then field uuid, then option name.
   */
  private static ImmutableDictionary addSearchResultValueToRecord(
      AppianScriptContext context,
      ImmutableDictionary recordDict,
      SemanticSearchQueryTransformationMetadata queryTransformationMetadata,
      RecordSearchResultReference searchResultSelection,
      SearchResultsMapCreator searchResultsMapCreator) {
    String recordId = (String) Type.STRING.castStorage(recordDict.getValue(queryTransformationMetadata.idSourceFieldUuid()), context);
    Map<String, Value> searchResultMap = searchResultsMapCreator.createIndividualFieldSearchResultsValueMap(
        queryTransformationMetadata,
        recordId,
        searchResultSelection);
    String fieldUuid = getSearchFieldUuid(queryTransformationMetadata);
    Value searchResultsValue;
    // If the record already has "searchResults" data, the field's entry is merged into it;
    // otherwise a new "searchResults" dictionary is created for the record
    if (recordDict.containsKey("searchResults")) {
      // The search results are kept per field, nested under a field-specific dictionary keyed by the field uuid
      Value<ImmutableDictionary> recordSearchResults = recordDict.get("searchResults");
      searchResultsValue = getUpdatedSearchResultsForRecord(
          recordSearchResults,
          fieldUuid,
          searchResultMap,
          context.getSession());
    } else {
      // A record that has no results yet gets the two-level map {fieldUuid: {option name: value}}.
      ImmutableDictionary singleFieldDict = ImmutableDictionary.of(
          fieldUuid,
          Type.MAP.valueOf(ImmutableDictionary.of(searchResultMap)));
      searchResultsValue = Type.MAP.valueOf(singleFieldDict);
    }
    return recordDict.set("searchResults", searchResultsValue);
  }

  /**
   * If the field already has an entry, its existing values are first copied into searchResultsMap,
   * and then the field key is replaced with the combined map. Because putAll runs after the new
   * values were computed, existing values win on a key clash: an earlier similarityScore stays
   * even when a later selection yields a different one.
   */
  private static Value<ImmutableDictionary> getUpdatedSearchResultsForRecord(
      Value<ImmutableDictionary> searchResultsValueForEntireRecord,
      String fieldUuid,
      Map<String, Value> searchResultsMap,
      Session session) {
    ImmutableDictionary searchResultsValueForEntireRecordDict = searchResultsValueForEntireRecord.getValue();
    if (searchResultsValueForEntireRecordDict.containsKey(fieldUuid)) {
      updateSearchResultsForSingleField(
          fieldUuid,
          searchResultsMap,
          searchResultsValueForEntireRecordDict);
    }
    // update writes under the field uuid index. By this point searchResultsMap may already hold
    // the merged values. It is a fresh HashMap from the creator on each call, so changing it
    // affects no other record.
    return searchResultsValueForEntireRecord.update(
        session,
        Type.MAP.valueOf(ImmutableDictionary.of(searchResultsMap)),
        Type.STRING.valueOf(fieldUuid)
    );
  }

  /**
   * Works through its argument: it copies the field's existing entries into searchResultsMap and
   * returns nothing.
   */
  private static void updateSearchResultsForSingleField(String searchFieldName, Map<String, Value> searchResultsMap, ImmutableDictionary searchResultsValueForEntireRecordDict) {
    Value searchResultsForSingleField = searchResultsValueForEntireRecordDict.get(searchFieldName);
    ImmutableDictionary searchResultsForSingleFieldDict = (ImmutableDictionary) searchResultsForSingleField.getValue();
    Map<String, Value> searchResultsForSingleFieldMap = searchResultsForSingleFieldDict.entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    searchResultsMap.putAll(searchResultsForSingleFieldMap);
  }

  /**
   * Resolves the search field through the record type's own field lookup. A field the record type
   * does not have gives the orElse fallback instead of a uuid.
   */
  private static String getSearchFieldUuid(SemanticSearchQueryTransformationMetadata queryTransformationMetadata) {
    Optional<ReadOnlyRecordSourceField> readOnlyRecordFieldByUuid =
        queryTransformationMetadata.recordType().getReadOnlyRecordFieldByUuid(queryTransformationMetadata.searchFieldUuid());
    return readOnlyRecordFieldByUuid.map(ReadOnlyRecordSourceField::getUuid).orElse("");
  }

}
