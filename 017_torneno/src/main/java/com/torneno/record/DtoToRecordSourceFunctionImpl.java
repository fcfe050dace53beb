/*
 * Turns an expression value that describes a record source into a RecordSourceCfg with its field
 * configurations. apply first flattens the value into plain Java with toJava: dictionaries and
 * field-addressable values become maps, and lists become Object arrays. It then copies the
 * top-level map onto a new source bean, and each map in its fields array onto a new field bean,
 * through Spring's bean property access.
 */
package com.torneno.record;

import static com.torneno.core.API.coreToJava;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.entities.RecordSourceCfg;
import com.torneno.record.entities.RecordSourceFieldCfg;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Reads a record source from the designer's source DTO: a map (dictionary or CDT) whose keys
 * name the properties of the source configuration ("sourceType", "sourceUuid",
 * "sourceFilterExpr" ...), with "fields" a list of maps naming the properties of each field
 * ("uuid", "sourceFieldName", "type", "isRecordId", "isCustomField", "customFieldExpr" ...).
 * Keys that name no writable property are ignored; values are converted to the property's type
 * (enums from their names).
 */
public class DtoToRecordSourceFunctionImpl implements DtoToRecordSourceFunction {
  /**
   * Key of the field list. setProperties skips it because the fields are built as separate beans
   * in apply.
   */
  private static final String FIELDS = "fields";

  @Override
  public ReadOnlyRecordSource apply(Value<?> dto) {
    Map<String, Object> source = asMap(toJava(dto));
    RecordSourceCfg recordSource = new RecordSourceCfg();
    setProperties(recordSource, source);
    List<RecordSourceFieldCfg> fields = new ArrayList<>();
    // If the fields entry is missing or is not an array, the source gets an empty field list
    // instead of failing.
    Object fieldDtos = source.get(FIELDS);
    if (fieldDtos instanceof Object[]) {
      for (Object fieldDto : (Object[]) fieldDtos) {
        RecordSourceFieldCfg field = new RecordSourceFieldCfg();
        // Every element must itself be a map. Any other element, null included, makes asMap throw
        // IllegalArgumentException and aborts the whole conversion.
        setProperties(field, asMap(fieldDto));
        fields.add(field);
      }
    }
    recordSource.setFields(fields);
    return recordSource;
  }

  private static void setProperties(Object bean, Map<String, Object> values) {
    BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
    values.forEach((name, value) -> {
      // Nested maps and arrays are never copied, so only scalar values reach setPropertyValue,
      // which converts them to the property's type. Keys that name no writable property are
      // skipped silently.
      if (!FIELDS.equals(name) && wrapper.isWritableProperty(name) && !(value instanceof Map)
          && !(value instanceof Object[])) {
        wrapper.setPropertyValue(name, value);
      }
    });
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> asMap(Object value) {
    if (value instanceof Map) {
      return (Map<String, Object>) value;
    }
    throw new IllegalArgumentException("A record source DTO is a map, not " + value);
  }

  /** The value as plain Java: maps for dictionaries and CDTs, arrays for lists. */
  private static Object toJava(Value<?> value) {
    if (value == null || value.getValue() == null) {
      return null;
    }
    Object storage = value.getValue();
    if (storage instanceof ImmutableDictionary) {
      return toJava(((ImmutableDictionary) storage).toMap());
    }
    if (storage instanceof FieldAddressable) {
      return toJava(((FieldAddressable) storage).toMap());
    }
    // Lists are flattened element by element, recursing so that dictionaries nested inside lists
    // also become maps.
    if (storage instanceof Value<?>[]) {
      Value<?>[] items = (Value<?>[]) storage;
      Object[] out = new Object[items.length];
      for (int i = 0; i < items.length; i++) {
        out[i] = toJava(items[i]);
      }
      return out;
    }
    if (storage instanceof ImmutableDictionary[]) {
      ImmutableDictionary[] items = (ImmutableDictionary[]) storage;
      Object[] out = new Object[items.length];
      for (int i = 0; i < items.length; i++) {
        out[i] = toJava(items[i].toMap());
      }
      return out;
    }
    // Any remaining storage is treated as a scalar and converted by the value's type id through
    // coreToJava.
    return coreToJava(value.getLongType(), storage);
  }

  private static Map<String, Object> toJava(Map<String, Value<?>> map) {
    Map<String, Object> out = new LinkedHashMap<>();
    // LinkedHashMap keeps the key order of the source map, so setProperties writes properties in
    // that same order.
    map.forEach((key, item) -> out.put(key, toJava(item)));
    return out;
  }
}
