/*
 * Keeps one data type value as an insertion-ordered map from field name to Value, tagged with the
 * data type's qualified name. Subclass wrappers read the map through the typed get helpers, which
 * unwrap variants and turn missing or null fields into Java null. They write through the set
 * helpers, which never store a Java null. toValue rebuilds a record of the named type from the
 * map, and wrap and toItemValue move filter wrappers into and out of list items.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import javax.xml.namespace.QName;

/**
 * Base of the wrappers of data type values: holds the fields of one value of the data type named
 * by its qualified name, read from a record or dictionary value and written back by
 * {@link #toValue()}.
 */
public abstract class CdtValue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final QName qName;
  /**
   * A LinkedHashMap, so toValue and toString see the fields in the order they were first read or
   * set; setting an existing field again keeps its place.
   */
  private final LinkedHashMap<String, Value<?>> fields = new LinkedHashMap<>();

  protected CdtValue(QName qName) {
    this.qName = qName;
  }

  /** Reads the fields of a record, dictionary or map value (a variant is unwrapped). */
  protected CdtValue(QName qName, Value<?> value) {
    this(qName);
    // fieldsOf returns a map of its own, and putAll copies its entries into this wrapper's map.
    fields.putAll(fieldsOf(value));
  }

  protected CdtValue(CdtValue other) {
    this(other.qName);
    // The copy gets its own map that holds the same Value objects, so a later set on either
    // wrapper leaves the other unchanged.
    fields.putAll(other.fields);
  }

  /**
   * Works on the value's runtime form. A null Value or a null Java value gives a new empty map, a
   * Record or either dictionary kind gives its toMap, and anything else, such as a plain string,
   * throws IllegalArgumentException.
   */
  static Map<String, Value<?>> fieldsOf(Value<?> value) {
    if (value == null) {
      return new LinkedHashMap<>();
    }
    Object o = value.getRuntimeValue().getValue();
    if (o instanceof Record) {
      return ((Record) o).toMap();
    } else if (o instanceof ImmutableDictionary) {
      return ((ImmutableDictionary) o).toMap();
    } else if (o instanceof Dictionary) {
      return ((Dictionary) o).toMap();
    } else if (o == null) {
      return new LinkedHashMap<>();
    }
    throw new IllegalArgumentException("Not a record or dictionary value: " + value);
  }

  /** The qualified name of the wrapped value's data type. */
  public QName getQName() {
    return qName;
  }

  /** The fields as a record value of the data type. */
  public Value<Record> toValue() {
    // Each call looks up the type by qName and builds a new Record value from the current field
    // map.
    Type<Record> type = Type.getType(qName);
    return new Value<>(type, new Record(type, fields));
  }

  /** The field's value with any variant wrapping taken off; a null value when unset. */
  protected Value<?> get(String field) {
    Value<?> v = fields.get(field);
    // An absent field and a field set to null both come back as the null Value, so callers only
    // need to test isNull.
    return v == null ? Value.getNull() : v.getRuntimeValue();
  }

  /** The field's Java value, or null. */
  protected Object getObject(String field) {
    return get(field).getValue();
  }

  protected <T> T get(String field, Type<T> type) {
    Value<?> v = get(field);
    // castStorage gives the type's storage form; for BOOLEAN that form is an Integer, which
    // getBoolean relies on.
    return v.isNull() ? null : type.castStorage(v, null);
  }

  protected String getString(String field) {
    return get(field, Type.STRING);
  }

  protected Integer getInteger(String field) {
    return get(field, Type.INTEGER);
  }

  protected Double getDouble(String field) {
    return get(field, Type.DOUBLE);
  }

  protected Boolean getBoolean(String field) {
    Integer b = get(field, Type.BOOLEAN);
    // Any nonzero storage counts as true: 1 gives true, 0 gives false, and a null field gives null
    // rather than false.
    return b == null ? null : b != 0;
  }

  /** The items of a list field, each as a Value (variants unwrapped). */
  protected List<Value<?>> getList(String field) {
    Value<?> v = get(field);
    List<Value<?>> items = new ArrayList<>();
    Object array = v.getValue();
    // An unset or null field gives an empty list, never null.
    if (array == null) {
      return items;
    }
    // A value that is not an array is treated as a one-item list holding that value.
    if (!array.getClass().isArray()) {
      items.add(v);
      return items;
    }
    // The element type comes from the list value's own type and is used only for items that are
    // not already Values.
    Type<?> elementType = v.getType().typeOf();
    for (int i = 0; i < Array.getLength(array); i++) {
      Object item = Array.get(array, i);
      // Items that are already Values only have their variant wrapping taken off; castItem handles
      // all other items.
      items.add(item instanceof Value ? ((Value<?>) item).getRuntimeValue() : castItem(elementType, item));
    }
    return items;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Value<?> castItem(Type<?> elementType, Object item) {
    // A null item, or any item whose element type is a variant, goes through Value.valueOf and has
    // its variant taken off; every other item is paired directly with the element type.
    return item == null || elementType.isVariant() ? Value.valueOf(item).getRuntimeValue() : new Value(elementType, item);
  }

  protected <W> List<W> getList(String field, Function<Value<?>, W> wrap) {
    List<W> out = new ArrayList<>();
    for (Value<?> item : getList(field)) {
      // Null items map to null without calling wrap, so a wrap function such as a wrapper
      // constructor never receives a null Value.
      out.add(item.isNull() ? null : wrap.apply(item));
    }
    return out;
  }

  protected void set(String field, Value<?> value) {
    // A null argument is stored as the null Value, which keeps the map free of Java nulls.
    fields.put(field, value == null ? Value.getNull() : value);
  }

  protected void setString(String field, String value) {
    set(field, Type.STRING.valueOf(value));
  }

  protected void setInteger(String field, Integer value) {
    set(field, Type.INTEGER.valueOf(value));
  }

  protected void setLong(String field, Long value) {
    set(field, value == null ? Type.INTEGER.nullValue() : Type.INTEGER.cast(value, null));
  }

  protected void setBoolean(String field, Boolean value) {
    set(field, Type.BOOLEAN.valueOf(value == null ? null : value ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
  }

  /** Stores wrappers, Values and plain Java objects as a list of variants. */
  protected void setList(String field, List<?> items) {
    if (items == null) {
      set(field, Type.LIST_OF_VARIANT.nullValue());
      return;
    }
    Variant[] variants = new Variant[items.size()];
    for (int i = 0; i < variants.length; i++) {
      // toItemValue turns a wrapper into its record value and any other item into a Value, and
      // each result is then held as a Variant.
      variants[i] = Variant.toVariant(toItemValue(items.get(i)));
    }
    set(field, Type.LIST_OF_VARIANT.valueOf(variants));
  }

  /** A wrapper for a value of a wrapped filter type; other values as they are. */
  static Object wrap(Value<?> v) {
    // Matches on the value's own type name; any type other than the three filter types is returned
    // unchanged as the Value.
    QName q = v.getType().getQName();
    if (LogicalExpression.QNAME.equals(q)) {
      return new LogicalExpression(v);
    } else if (QueryFilter.QNAME.equals(q)) {
      return new QueryFilter(v);
    } else if (AggregationFilter.QNAME.equals(q)) {
      return new AggregationFilter(v);
    }
    return v;
  }

  static Value<?> toItemValue(Object item) {
    if (item instanceof CdtValue) {
      // A wrapper is written as the record value that its toValue builds from its fields.
      return ((CdtValue) item).toValue();
    }
    return Value.valueOf(item);
  }

  @Override
  public boolean equals(Object o) {
    // Requires the exact same class, so two different subclasses never compare equal even with the
    // same fields; the field maps compare by content, not by order.
    return o != null && o.getClass() == getClass() && Objects.equals(qName, ((CdtValue) o).qName)
        && fields.equals(((CdtValue) o).fields);
  }

  @Override
  public int hashCode() {
    // Hashes the same qName and fields that equals compares, which keeps the two methods
    // consistent.
    return Objects.hash(qName, fields);
  }

  @Override
  public String toString() {
    // Gives the data type's local name followed by the field map's text.
    return qName.getLocalPart() + fields;
  }
}
