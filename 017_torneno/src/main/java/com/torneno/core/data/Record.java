/*
 * Keeps a record's field values in a LinkedHashMap, filled in the type's property order. Both
 * constructors fill it from the type's instance properties: one from an ordered array cast per
 * property, the other from named values laid over null defaults. set copies the map and goes back
 * through the named constructor, so every change yields a new Record of the same type.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A value of a data type: its fields by name, in the type's field order. set returns a copy. */
public class Record implements FieldAddressable, Serializable {
  private static final long serialVersionUID = 1L;

  private final Type<?> type;
  private final LinkedHashMap<String, Value<?>> fields;

  /** A record of that type from its field values (storage forms or Values) in property order. */
  public Record(Type<?> type, Object[] fieldValues) {
    this.type = type;
    this.fields = new LinkedHashMap<>();
    PropertyDescriptor[] props = type.getInstanceProperties();
    // The array form needs exactly one value per property, matched by position.
    if (props.length != fieldValues.length) {
      throw new IllegalArgumentException("Type " + type + " has " + props.length + " fields, got "
          + fieldValues.length + " values");
    }
    for (int i = 0; i < props.length; i++) {
      // Each raw value is converted by its property's type, so a field always holds a Value of
      // that type.
      fields.put(props[i].getName(), props[i].getType().cast(fieldValues[i], null));
    }
  }

  /** A record of that type from its field values by name. */
  public Record(Type<?> type, Map<String, ? extends Value<?>> fieldValues) {
    this.type = type;
    this.fields = new LinkedHashMap<>();
    for (PropertyDescriptor p : type.getInstanceProperties()) {
      // Every declared field first gets its type's null value, so fields left out of the map are
      // present but null, in property order.
      fields.put(p.getName(), p.getType().nullValue());
    }
    // Given keys overwrite the defaults in place. A name the type does not declare is appended
    // after them, and a null entry becomes a null value.
    fieldValues.forEach((k, v) -> fields.put(k, v == null ? Value.getNull() : v));
  }

  public Type<?> getType() {
    return type;
  }

  public String[] getFieldNames() {
    return fields.keySet().toArray(new String[0]);
  }

  /** The Java value (storage form) of that field; null when the field is absent or null. */
  public Object get(String fieldName) {
    Value<?> v = fields.get(fieldName);
    return v == null ? null : v.getValue();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Value<T> getValue(String fieldName) {
    Value<?> v = fields.get(fieldName);
    return v == null ? Value.getNull() : (Value<T>) v;
  }

  /** True when the field is absent or holds a null value. */
  public boolean isNull(String fieldName) {
    return Value.isNull(fields.get(fieldName));
  }

  /** A copy with that field set. */
  public Record set(String fieldName, Value<?> value) {
    // The copy keeps the current order. Passing it back through the named constructor keeps
    // declared fields in property order and appends a new name at the end.
    Map<String, Value<?>> copy = new LinkedHashMap<>(fields);
    copy.put(fieldName, value == null ? Value.getNull() : value);
    return new Record(type, copy);
  }

  @Override
  public Map<String, Value<?>> toMap() {
    return new LinkedHashMap<>(fields);
  }

  @Override
  public boolean equals(Object o) {
    // Equal only with the same type and the same field values.
    return this == o || (o instanceof Record && type.equals(((Record) o).type) && fields.equals(((Record) o).fields));
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, fields);
  }

  @Override
  public String toString() {
    return type.getTypeName() + fields;
  }
}
