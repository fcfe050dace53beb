/*
 * Static helpers read and write the hidden attributes that a RecordMap keeps beside its field
 * values. Readers treat a missing attribute as a default: version 1, or no change tracking.
 * addChangedFields never changes the given map; it attaches a new changed-fields dictionary
 * through withHiddenAttributes, which returns a new RecordMap with the same field values.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * The hidden attributes of a record map: its version ("V"), record type UUID ("recordType"), write
 * UUID ("writeUuid") and, from version 2 on, change tracking ("changedFields": each changed field
 * or relationship UUID with its value before the change, or the change sentinel when that value is
 * not known).
 */
public final class HiddenAttributes {
  public static final String VERSION_KEY = "V";
  public static final String CHANGED_FIELDS_KEY = "changedFields";
  /** The hidden-attributes version that this code writes; 3 tracks relationship changes too. */
  public static final int CURRENT_VERSION = 3;
  public static final Value<Integer> CURRENT_VERSION_VALUE = Type.INTEGER.valueOf(CURRENT_VERSION);
  /** Stands for a change whose previous value is not known. */
  public static final Value<Object> CHANGE_SENTINEL_VALUE = Type.SENTINEL.valueOf("CHANGE_SENTINEL");

  private HiddenAttributes() {}

  /** The version of the record map's hidden attributes; 1 when it has none. */
  public static Integer getVersion(RecordMap recordMap) {
    Value<?> v = recordMap.getHiddenAttribute(VERSION_KEY);
    // A missing or null "V" attribute gives 1 instead of null.
    return Value.isNull(v) ? 1 : Type.INTEGER.castStorage(v, null);
  }

  /** The changed fields with their previous values; null when the map tracks no changes. */
  public static ImmutableDictionary getChangedFieldsMap(RecordMap recordMap) {
    Value<?> v = recordMap.getHiddenAttribute(CHANGED_FIELDS_KEY);
    return Value.isNull(v) ? null : Type.MAP.castStorage(v, null);
  }

  /** True when the key is marked as changed, or when the map tracks no changes at all. */
  public static boolean isKeyChanged(RecordMap recordMap, String key) {
    ImmutableDictionary changed = getChangedFieldsMap(recordMap);
    // With no tracking, every key counts as changed, so callers that skip unchanged fields handle
    // all of them.
    return changed == null || changed.containsKey(key);
  }

  /** True when the change tracking marks the record id field as changed. */
  public static boolean isRecordIdFieldChanged(RecordMap recordMap, String recordIdFieldUuid) {
    ImmutableDictionary changed = getChangedFieldsMap(recordMap);
    // Here missing tracking gives false, the opposite of isKeyChanged.
    return changed != null && changed.containsKey(recordIdFieldUuid);
  }

  /** True when any of the fields other than the record id field changed. */
  public static boolean anyBaseFieldChanged(RecordMap recordMap, List<String> fieldUuids, String recordIdFieldUuid) {
    // Goes through isKeyChanged, so without tracking any non-id field in the list makes this true.
    // An empty list, or one holding only the id field, gives false.
    return fieldUuids.stream().anyMatch(f -> !f.equals(recordIdFieldUuid) && isKeyChanged(recordMap, f));
  }

  /**
   * The identifiers of the records that the record map holds under the relationship, as a list of
   * variants (empty when it holds none): what the relationship held before it is changed.
   */
  public static Value<Variant[]> getRelatedRecordIdentifierValues(String relationshipUuid, RecordMap recordMap) {
    Value<?> related = recordMap.get(relationshipUuid);
    List<Variant> ids = new ArrayList<>();
    Object v = related == null ? null : related.getRuntimeValue().getValue();
    // RecordMap.get returns null for a key it does not hold, and that is covered here. An array is
    // walked item by item, and any other non-null value counts as one item. For example, three
    // record maps give three ids and one record map gives one; items that are not record maps are
    // skipped.
    Object[] maps = v == null ? new Object[0] : v instanceof Object[] ? (Object[]) v : new Object[] {v};
    for (Object m : maps) {
      if (m instanceof RecordMap) {
        // When the identifier field cannot be resolved, the id is a null value, and it is still
        // added.
        ids.add(new Variant(((RecordMap) m).getIdentifierValue()));
      }
    }
    return Type.LIST_OF_VARIANT.valueOf(ids.toArray(new Variant[0]));
  }

  /** A copy of the record map with the keys marked as changed, with their previous values. */
  public static RecordMap addChangedFields(RecordMap recordMap, String[] keys, Value<?>[] previousValues) {
    ImmutableDictionary changed = getChangedFieldsMap(recordMap);
    if (changed == null) {
      changed = ImmutableDictionary.empty();
    }
    for (int i = 0; i < keys.length; i++) {
      // The two arrays pair up by index, so previousValues must be at least as long as keys. A
      // null previous value is stored as the change sentinel, and a key already tracked takes the
      // value given now.
      changed = changed.set(keys[i], previousValues[i] == null ? CHANGE_SENTINEL_VALUE : previousValues[i]);
    }
    // Only changedFields is replaced; the field values and the other hidden attributes, version
    // included, stay as they were.
    return recordMap.withHiddenAttributes(recordMap.getHiddenAttributes().set(CHANGED_FIELDS_KEY, Type.MAP.valueOf(changed)));
  }
}
