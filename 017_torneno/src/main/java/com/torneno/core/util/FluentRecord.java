/*
 * Collects field values for a record of one type in the order they are put, casts each value
 * through the type's declared properties, and then wraps them in a Record.
 */
package com.torneno.core.util;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a {@link Record} of a data type field by field. */
public final class FluentRecord {
  private final Type<?> type;
  /**
   * A field that is put twice keeps its first position and takes the later value.
   */
  private final Map<String, Value<?>> fields = new LinkedHashMap<>();

  private FluentRecord(Type<?> type) {
    this.type = type;
  }

  public static FluentRecord create(Type<?> type) {
    return new FluentRecord(type);
  }

  /** Sets a field from its Java (storage) form, cast to the field's declared type when it has one. */
  public FluentRecord put(String field, Object value) {
    // A value that already is a Value is kept as given when no property has that name.
    Value<?> v = value instanceof Value ? (Value<?>) value : null;
    for (PropertyDescriptor p : type.getInstanceProperties()) {
      if (p.getName().equals(field)) {
        // Casts with a null session; when several properties share the name, the last one wins.
        v = p.getType().cast(value, null);
      }
    }
    // Fields that the type does not declare, and casts that yield null, fall back to Value.valueOf
    // of the raw object.
    fields.put(field, v != null ? v : Value.valueOf(value));
    return this;
  }

  public Record toRecord() {
    return new Record(type, fields);
  }
}
