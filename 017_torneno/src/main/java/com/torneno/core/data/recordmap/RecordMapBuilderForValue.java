/*
 * Gathers field and relationship values in insertion order, then builds a RecordMap with its
 * record type, current version and change tracking. The result comes back as a Value of the record
 * type's proxy type. build may be called repeatedly; each call reads the values added so far.
 */
package com.torneno.core.data.recordmap;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a new record map of one record type as a Value of its proxy type. Every field and
 * relationship added is tracked as changed, with no known previous value.
 */
public class RecordMapBuilderForValue implements RecordMapBuilder {
  private final String recordTypeUuid;
  private final Map<String, Value<?>> fields = new LinkedHashMap<>();

  public RecordMapBuilderForValue(String recordTypeUuid) {
    this.recordTypeUuid = recordTypeUuid;
  }

  @Override
  public RecordMapBuilderForValue addFieldOrRelation(String uuid, Value<?> value) {
    // A repeated UUID keeps its first position and takes the latest value; null becomes a null
    // value.
    fields.put(uuid, value == null ? Value.getNull() : value);
    return this;
  }

  public RecordMapBuilderForValue addFieldsOrRelations(Map<String, ? extends Value<?>> values) {
    values.forEach(this::addFieldOrRelation);
    return this;
  }

  @Override
  public Value<RecordMap> build() {
    ImmutableDictionary changed = ImmutableDictionary.empty();
    for (String key : fields.keySet()) {
      // Every added key is marked changed with the sentinel, since a new map has no previous
      // values.
      changed = changed.set(key, HiddenAttributes.CHANGE_SENTINEL_VALUE);
    }
    ImmutableDictionary hidden = ImmutableDictionary.empty()
        .set(RecordMap.RECORD_TYPE_KEY, Type.STRING.valueOf(recordTypeUuid))
        .set(HiddenAttributes.VERSION_KEY, HiddenAttributes.CURRENT_VERSION_VALUE)
        .set(HiddenAttributes.CHANGED_FIELDS_KEY, Type.MAP.valueOf(changed));
    // The keys and values come from the same LinkedHashMap, so their orders match as the
    // constructor needs.
    RecordMap map = new RecordMap(fields.keySet().toArray(new String[0]), fields.values().toArray(new Value[0]), hidden);
    return RecordProxyDatatypeUtils.getProxyType(recordTypeUuid).valueOf(map);
  }
}
