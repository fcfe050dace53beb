package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SearchRecordTypeFetcher;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for finding and creating the CombinedSearchResultRetrievalKeys.
 * It walks a record dictionary, following single and list relationships, and for each record it
 * encounters it collects three things: the record type of that record, the id of that record and the
 * relationship path from the base record type to it. Each combination of these 3 values forms a key
 * for finding the relevant search results. Values below the "searchResults" key are skipped.
 */
public class CombinedSearchResultRetrievalKeyFetcher {

    private final SearchRecordTypeFetcher searchRecordTypeFetcher;

    public CombinedSearchResultRetrievalKeyFetcher(SearchRecordTypeFetcher searchRecordTypeFetcher) {
        this.searchRecordTypeFetcher = searchRecordTypeFetcher;
    }


    public Set<CombinedSearchResultRetrievalKey> get(String baseRecordTypeUuid,
                                              Map<TypedValue, TypedValue> recordDict)
    {
        // An empty path stands for the base record type itself. Because the result is a set and
        // keys are records, identical type, path and id combinations collapse into one.
        return getRetrievalKeys(recordDict, baseRecordTypeUuid, new ArrayList<>());
    }

    private Set<CombinedSearchResultRetrievalKey> getRetrievalKeys(
        Map<TypedValue, TypedValue> recordDict,
        String baseRecordTypeUuid,
        List<String> currentRelationshipPath
    ) {
        Set<CombinedSearchResultRetrievalKey> retrievalKeys = new HashSet<>();

        // A null dictionary, whether passed in or found as a list element, contributes no keys.
        if (recordDict == null) {
            return retrievalKeys;
        }

        for (Map.Entry<TypedValue, TypedValue> recordDictItem : recordDict.entrySet()) {
            TypedValue item = recordDictItem.getValue();

            if (AugmenterTypedValueUtils.isTvMapBased(item)) {
                // if the item is a mapping to a single dictionary (i.e. many-to-one relationship),
                // recurse, adding the item key/relationship to the path
                List<String> updatedRelationshipPath = getUpdatedRelationshipPath(currentRelationshipPath, recordDictItem);
                Map<TypedValue, TypedValue> recordRelationshipDict = (Map<TypedValue, TypedValue>) item.getValue();
                retrievalKeys.addAll(getRetrievalKeys(recordRelationshipDict, baseRecordTypeUuid, updatedRelationshipPath));

            } else if (AugmenterTypedValueUtils.isTvMapListBased(item)) {
                // if the item is a mapping to a list of dictionaries (i.e. related record fields or many-to-many relationships),
                // recurse for each of the relationships in the list, adding the item key/relationship to the path
                List<String> updatedRelationshipPath = getUpdatedRelationshipPath(currentRelationshipPath, recordDictItem);
                // A list relationship holds an array of dictionaries, and every element is walked
                // with the same path.
                Object[] recordFieldsAndRelationships = (Object[]) item.getValue();

                for (Object recordFieldOrRelationship : recordFieldsAndRelationships) {
                    Map<TypedValue, TypedValue> fieldOrRelationshipDict = (Map<TypedValue, TypedValue>) recordFieldOrRelationship;

                    // Every element here receives the same path list object, so keys built from
                    // sibling elements share it. That list must not be changed after this point.
                    retrievalKeys.addAll(getRetrievalKeys(fieldOrRelationshipDict, baseRecordTypeUuid, updatedRelationshipPath));
                }

            } else {
                // this is a simple key-> value mapping which means it's either a record field, or the record id
                if (!currentRelationshipPath.contains("searchResults")) {
                    // The record type is looked up once for every simple entry, not once per
                    // dictionary.
                    SupportsReadOnlyReplicatedRecordType recordType = getRecordType(baseRecordTypeUuid, currentRelationshipPath);
                    String idFieldUuid = recordType.getRecordIdSourceField().getUuid();
                    String itemKey = String.valueOf(recordDictItem.getKey().getValue());

                    // we are only interested in this simple key-> value mapping if it is the record id
                    if (itemKey.equals(idFieldUuid)) {
                        // A null id value becomes the string "null" rather than being skipped.
                        String recordId = String.valueOf(recordDictItem.getValue().getValue());
                        retrievalKeys.add(
                                new CombinedSearchResultRetrievalKey(recordType, currentRelationshipPath, recordId)
                        );
                    }
                }
            }
        }

        return retrievalKeys;
    }

    /**
     * Retrieves the record type from a currentRelationship path based on if this path is empty or not.
     */
    private SupportsReadOnlyReplicatedRecordType getRecordType(String baseRecordTypeUuid, List<String> currentRelationshipPath) {
        // An empty path resolves the base type directly, without any relationship lookup.
        if (currentRelationshipPath.isEmpty()) {
            return searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid);
        }
        return searchRecordTypeFetcher.getRecordType(baseRecordTypeUuid, currentRelationshipPath);
    }

    // Appends the entry's key to the path unless it already is the last element of the path
    private static List<String> getUpdatedRelationshipPath(
        List<String> currentRelationshipPath, Map.Entry<TypedValue, TypedValue> tv
    ) {
        // Copies the path so that additions made in one branch never reach sibling branches or the
        // caller. For example, ['a'] with key 'a' stays ['a'], while ['a'] with key 'b' becomes
        // ['a','b'].
        List<String> updatedRelationshipPath = new ArrayList<>(currentRelationshipPath);
        String relationshipKey = String.valueOf(tv.getKey().getValue());
        if (currentRelationshipPath.isEmpty() || !relationshipKey.equals(
            currentRelationshipPath.get(currentRelationshipPath.size() - 1)
        )) {
            updatedRelationshipPath.add(relationshipKey);
        }

        return updatedRelationshipPath;
    }

}
