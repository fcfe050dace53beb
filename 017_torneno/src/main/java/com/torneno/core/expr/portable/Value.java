/*
 * Pairs a Type with a Java object in that type's storage form and treats the pair as immutable:
 * update builds copies rather than changing the stored object. Most readers first unwrap Variant
 * layers through getRuntimeValue, so the null, length, update, JSON and text logic all see the
 * runtime value. valueOf picks a type for a plain Java object with typeOfJava and then lets that
 * type's cast build the storage. JSON output goes through toJsonBody for the top-level value and
 * toNestedJson for fields and list items; toNestedJson adds a type tag wherever JSON alone would
 * lose the type.
 */
package com.torneno.core.expr.portable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.common.Session;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/** A typed expression value: its Type and its Java value in that type's storage form. */
public class Value<T> implements com.torneno.core.Value<T>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Boolean storage is an Integer compared against Type.BOOLEAN_TRUE, not a java.lang.Boolean, so
   * these constants hold those Integer markers.
   */
  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, Type.BOOLEAN_TRUE);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, Type.BOOLEAN_FALSE);
  /**
   * One shared null of type NULL; getNull hands it out unchecked as any Value<T>, which works
   * because it carries no storage.
   */
  private static final Value<Object> NULL = new Value<>(Type.NULL, null);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = Objects.requireNonNull(type, "type");
    this.value = value;
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  /** The value with any Variant wrapping taken off. */
  @SuppressWarnings("unchecked")
  public <R> Value<R> getRuntimeValue() {
    // Strips nested Variants held as storage one layer per pass until the storage is no longer a
    // Variant.
    Value<?> v = this;
    while (v.getValue() instanceof Variant) {
      v = ((Variant) v.getValue()).toValue();
    }
    // A Value that is itself a Variant is unwrapped once more after the loop, and only that once.
    if (v instanceof Variant) {
      v = ((Variant) v).toValue();
    }
    return (Value<R>) v;
  }

  public boolean isNull() {
    Value<?> v = getRuntimeValue();
    // Null after unwrapping means either no storage or the NULL type, so a Variant around a null
    // counts as null.
    return v.value == null || v.type == Type.NULL;
  }

  public static boolean isNull(Value<?> v) {
    return v == null || v.isNull();
  }

  /** True for a list value with no items. */
  public static boolean isEmptyList(Value<?> v) {
    if (v == null) {
      return false;
    }
    Value<?> r = v.getRuntimeValue();
    // A list with null storage is not counted as empty here; only a real array of length zero is.
    return r.type.isListType() && r.value != null && Array.getLength(r.value) == 0;
  }

  @SuppressWarnings("unchecked")
  public static <T> Value<T> getNull() {
    return (Value<T>) NULL;
  }

  /** The id of this value's type. */
  public Long getLongType() {
    return type.getTypeId();
  }

  public boolean booleanValue() {
    // Casts with no session and compares with BOOLEAN_TRUE, so a null or non-true storage yields
    // false instead of throwing.
    return Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(this, null));
  }

  public int intValue() {
    // Unlike booleanValue, a null integer is an error, because an int cannot carry it.
    Integer i = Type.INTEGER.castStorage(this, null);
    if (i == null) {
      throw new IllegalStateException("A null value has no integer value");
    }
    return i;
  }

  public double doubleValue() {
    Double d = Type.DOUBLE.castStorage(this, null);
    if (d == null) {
      throw new IllegalStateException("A null value has no decimal value");
    }
    return d;
  }

  /**
   * The value in the form that may leave the evaluation context (given as a script context or a
   * session). Values here hold no context-bound references, so the value is its own external form.
   */
  public Value<T> external(Object contextOrSession) {
    return this;
  }

  /** The value that this value refers to; values here are never references, so itself. */
  public Value<T> dereference() {
    return this;
  }

  /**
   * A copy with one item replaced: the entry of that key for dictionaries, maps, data type
   * records and record maps; the item at that 1-based index for lists.
   */
  @SuppressWarnings("unchecked")
  public Value<T> update(Session session, Value<?> newItem, Value<?> keyOrIndex) {
    Value<T> r = getRuntimeValue();
    Object v = r.value;
    if (r.type.isListType()) {
      // Lists are indexed from 1: for a three-item list, index 3 sets array slot 2, and 0 or 4
      // throws.
      int index = keyOrIndex.intValue();
      // Null storage counts as zero items, so every index is rejected before v.getClass is
      // reached.
      int n = v == null ? 0 : Array.getLength(v);
      if (index < 1 || index > n) {
        throw new IndexOutOfBoundsException("Index " + index + " is outside the list of " + n + " items");
      }
      // The copy keeps the original array's component type and leaves the original array
      // untouched; the new item is cast to the element type's storage using the session.
      Object copy = Array.newInstance(v.getClass().getComponentType(), n);
      System.arraycopy(v, 0, copy, 0, n);
      Array.set(copy, index - 1, r.type.typeOf().castStorage(newItem, session));
      return new Value<>(r.type, (T) copy);
    }
    // Every non-list target is addressed by text, so the key is cast to string storage first.
    String key = Type.STRING.castStorage(keyOrIndex, session);
    // Each container's own set result becomes the storage of a new Value of the same type.
    if (v instanceof ImmutableDictionary) {
      return new Value<>(r.type, (T) ((ImmutableDictionary) v).set(key, newItem));
    }
    if (v instanceof Dictionary) {
      return new Value<>(r.type, (T) ((Dictionary) v).set(key, newItem));
    }
    if (v instanceof Record) {
      return new Value<>(r.type, (T) ((Record) v).set(key, newItem));
    }
    throw new IllegalArgumentException("Cannot update an item of a value of type " + r.type.getTypeName());
  }

  public int getLength() {
    Value<?> r = getRuntimeValue();
    // Arrays report their item count, null reports 0, and any other single object reports 1.
    return r.value == null ? 0 : r.value.getClass().isArray() ? Array.getLength(r.value) : 1;
  }

  /** A value typed after its Java object (see {@link #valueOf(Session, Object)}). */
  public static <T> Value<T> valueOf(Object o) {
    return valueOf(null, o);
  }

  /**
   * A value typed after its Java object: Values pass through; numbers, text, booleans, dates and
   * times, dictionaries, records, record maps, types and arrays or collections of them get the
   * matching type. The session is not needed for these conversions.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> Value<T> valueOf(Session session, Object o) {
    if (o == null) {
      return getNull();
    }
    // An existing Value is returned as it stands, and its type is never rechecked.
    if (o instanceof Value) {
      return (Value<T>) o;
    }
    Type type = typeOfJava(o);
    if (type == null) {
      throw new IllegalArgumentException("No expression type for Java class " + o.getClass().getName());
    }
    // The type was already chosen from the collection's items; the collection is then turned into
    // an array, which is the form lists are stored in, before casting.
    if (o instanceof Collection) {
      o = ((Collection<?>) o).toArray();
    }
    return (Value<T>) type.cast(o, session);
  }

  private static Type<?> typeOfJava(Object o) {
    // Order matters: java.sql.Date and java.sql.Time extend java.util.Date, so they must be tested
    // before the timestamp branch or they would become timestamps.
    if (o instanceof String || o instanceof Character || o instanceof Enum) {
      return Type.STRING;
    }
    if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
        || o instanceof BigInteger) {
      return Type.INTEGER;
    }
    if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
      return Type.DOUBLE;
    }
    if (o instanceof Boolean) {
      return Type.BOOLEAN;
    }
    if (o instanceof java.sql.Date || o instanceof LocalDate) {
      return Type.DATE;
    }
    if (o instanceof java.sql.Time || o instanceof LocalTime) {
      return Type.TIME;
    }
    if (o instanceof java.util.Date || o instanceof Instant || o instanceof LocalDateTime
        || o instanceof OffsetDateTime || o instanceof ZonedDateTime) {
      return Type.TIMESTAMP;
    }
    if (o instanceof Variant) {
      return Type.VARIANT;
    }
    // A plain Map is typed like an ImmutableDictionary as MAP, while a Dictionary gets its own
    // DICTIONARY type.
    if (o instanceof ImmutableDictionary || o instanceof Map) {
      return Type.MAP;
    }
    if (o instanceof Dictionary) {
      return Type.DICTIONARY;
    }
    // Records and record maps carry their own data type, which is used as the value's type.
    if (o instanceof Record) {
      return ((Record) o).getType();
    }
    if (o instanceof RecordMap) {
      return ((RecordMap) o).getType();
    }
    if (o instanceof RecordField) {
      return Type.RECORD_FIELD;
    }
    if (o instanceof Type) {
      return Type.TYPE;
    }
    Object[] items = null;
    Class<?> component = null;
    if (o instanceof Collection) {
      items = ((Collection<?>) o).toArray();
    } else if (o.getClass().isArray()) {
      component = o.getClass().getComponentType();
      items = component.isPrimitive() ? null : (Object[]) o;
      // Primitive arrays are typed by component alone: double and float give doubles, boolean
      // gives booleans, and every other primitive, char included, gives integers.
      if (component.isPrimitive()) {
        return component == double.class || component == float.class ? Type.LIST_OF_DOUBLE
            : component == boolean.class ? Type.LIST_OF_BOOLEAN : Type.LIST_OF_INTEGER;
      }
    }
    if (items == null) {
      return null;
    }
    // Arrays declared as Variant[] or Value[] are variant lists whatever their items are.
    if (component == Variant.class || component == Value.class) {
      return Type.LIST_OF_VARIANT;
    }
    Type<?> element = null;
    // Nulls are skipped, and the first non-null item fixes the element type. For example, {"a",
    // null, "b"} gives a string list, while {"a", 1}, a nested list, or an item with no type falls
    // back to a variant list.
    for (Object item : items) {
      if (item == null) {
        continue;
      }
      // A Value item contributes its own type rather than being retyped from its storage.
      Type<?> t = item instanceof Value ? ((Value<?>) item).getType() : typeOfJava(item);
      if (t == null || t.isListType() || (element != null && !element.equals(t))) {
        return Type.LIST_OF_VARIANT;
      }
      element = t;
    }
    // If no item settled the type (empty or all null), only an array's declared component can: new
    // String[0] gives a string list, but an empty collection has no component and becomes a
    // variant list.
    if (element == null) {
      Type<?> byClass = component == null ? null : typeOfComponent(component);
      return byClass != null ? byClass : Type.LIST_OF_VARIANT;
    }
    return element.listOf();
  }

  /**
   * Maps only a few boxed component classes to list types; any other class returns null, which the
   * caller turns into a variant list.
   */
  private static Type<?> typeOfComponent(Class<?> c) {
    if (c == String.class) {
      return Type.LIST_OF_STRING;
    }
    if (c == Integer.class || c == Long.class) {
      return Type.LIST_OF_INTEGER;
    }
    if (c == Double.class || c == BigDecimal.class) {
      return Type.LIST_OF_DOUBLE;
    }
    if (c == Boolean.class) {
      return Type.LIST_OF_BOOLEAN;
    }
    if (c == ImmutableDictionary.class) {
      return Type.LIST_OF_MAP;
    }
    return null;
  }

  /** This value in the typed-value form of the platform APIs. */
  public PortableTypedValue toTypedValue() {
    return (PortableTypedValue) API.valueToTypedValue(this);
  }

  /**
   * This value as JSON. Text, numbers and booleans are JSON primitives and lists are arrays.
   * Records, maps and dictionaries are objects of their fields. Dates are "yyyy-MM-ddZ", times
   * "HH:mm:ss.SSSZ" and timestamps "yyyy-MM-ddTHH:mm:ss.SSSZ" (UTC); with a time zone they are
   * objects {"date": ...} or {"ts": ...}. Inside a value (a field, a map entry, an item of a list of
   * variants), a value that JSON alone does not type is tagged with its type's name:
   * {"#t": "QueryFilter", "#v": {...}}, {"#t": "date", "#v": "2020-01-31Z"}.
   */
  public String toJson(JsonContext jsonContext) {
    // The top-level value is written untagged; only nested parts get type tags.
    return toJsonBody().toString();
  }

  public String toJson() {
    return toJson(JsonContextHelper.getJsonContext());
  }

  static final String TYPE_TAG = "#t";
  static final String VALUE_TAG = "#v";

  /** The JSON of a value nested in another: tagged unless JSON types it by itself. */
  JsonElement toNestedJson() {
    Value<?> v = getRuntimeValue();
    // Null values and text, number, boolean and variant types, or lists of these, are written bare
    // because JSON already conveys what they are.
    if (v.value == null || isSelfTyped(v.type)) {
      return v.toJsonBody();
    }
    JsonObject o = new JsonObject();
    o.addProperty(TYPE_TAG, v.type.getTypeName());
    o.add(VALUE_TAG, v.toJsonBody());
    return o;
  }

  private static boolean isSelfTyped(Type<?> t) {
    // VARIANT counts as self-typed since a variant's body is written as its inner value's nested
    // JSON, which carries its own tag.
    Type<?> e = t.isListType() ? t.typeOf() : t;
    return e == Type.STRING || e == Type.INTEGER || e == Type.DOUBLE || e == Type.BOOLEAN || e == Type.VARIANT;
  }

  /** The JSON of the value itself, untagged. */
  JsonElement toJsonBody() {
    // Reads this value's own storage without unwrapping it first; a Variant storage is handled
    // below by writing its inner value tagged.
    Object v = value;
    Type<?> t = type;
    if (v == null) {
      return JsonNull.INSTANCE;
    }
    if (v instanceof Variant) {
      return ((Variant) v).toValue().toNestedJson();
    }
    if (t.isListType()) {
      JsonArray a = new JsonArray();
      Type<Object> element = t.typeOf();
      // Each item is written with the list's element type, while Variant items are written as
      // nested JSON so their real type is tagged.
      for (int i = 0; i < Array.getLength(v); i++) {
        Object item = Array.get(v, i);
        a.add(item instanceof Variant ? ((Variant) item).toValue().toNestedJson() : new Value<>(element, item).toJsonBody());
      }
      return a;
    }
    if (v instanceof FieldAddressable || v instanceof ImmutableDictionary || v instanceof Dictionary) {
      Map<String, Value<?>> fields = v instanceof ImmutableDictionary ? ((ImmutableDictionary) v).toMap()
          : v instanceof Dictionary ? ((Dictionary) v).toMap() : ((FieldAddressable) v).toMap();
      JsonObject o = new JsonObject();
      // Fields are nested, so a date field becomes {"#t": ..., "#v": ...}, and a null field is
      // JSON null.
      fields.forEach((k, f) -> o.add(k, f == null ? JsonNull.INSTANCE : f.toNestedJson()));
      return o;
    }
    if (t == Type.BOOLEAN) {
      return new JsonPrimitive(Type.BOOLEAN_TRUE.equals(v));
    }
    if (t == Type.DATE || t == Type.DATE_WITH_TZ) {
      // Date storage is an Integer epoch day: 18292 gives "2020-01-31Z"; a date with time zone
      // goes inside {"date": ...}.
      JsonPrimitive date = new JsonPrimitive(LocalDate.ofEpochDay((Integer) v) + "Z");
      return t == Type.DATE ? date : wrap("date", date);
    }
    if (t == Type.TIME) {
      return new JsonPrimitive(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
          .format(LocalTime.ofNanoOfDay(((Integer) v).longValue() * 1_000_000)) + "Z");
    }
    if (t == Type.TIMESTAMP || t == Type.TIMESTAMP_WITH_TZ) {
      JsonPrimitive ts = new JsonPrimitive(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
          .format(Instant.ofEpochMilli(((Double) v).longValue()).atOffset(ZoneOffset.UTC)));
      return t == Type.TIMESTAMP ? ts : wrap("ts", ts);
    }
    // Type values are written as their numeric type id and record fields as their stored form, not
    // as names.
    if (v instanceof Type) {
      return new JsonPrimitive(((Type<?>) v).getTypeId());
    }
    if (v instanceof RecordField) {
      return new JsonPrimitive(((RecordField) v).getStoredForm());
    }
    if (v instanceof Number) {
      return new JsonPrimitive((Number) v);
    }
    return new JsonPrimitive(String.valueOf(v));
  }

  private static JsonObject wrap(String key, JsonElement e) {
    JsonObject o = new JsonObject();
    o.add(key, e);
    return o;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> other = (Value<?>) o;
    // deepEquals compares array storage by content, so two lists with equal items and the same
    // type are equal.
    return type.equals(other.type) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    // Wrapping the array in an Object[] lets deepHashCode hash its contents, keeping hashCode
    // consistent with the deepEquals test in equals.
    return 31 * type.hashCode() + (value == null ? 0
        : value.getClass().isArray() ? Arrays.deepHashCode(new Object[] {value}) : value.hashCode());
  }

  /**
   * The value as text for messages, in the evaluation context or session given: a record field
   * by its name when known; any other value as toString() writes it.
   */
  public String toString(Object contextOrSession) {
    Value<?> r = getRuntimeValue();
    // A record field with a known name prints that name; without one it falls through to the plain
    // toString form.
    if (r.value instanceof RecordField && ((RecordField) r.value).getFieldName() != null) {
      return ((RecordField) r.value).getFieldName();
    }
    return toString();
  }

  @Override
  public String toString() {
    // A null prints as an empty string, not as "null".
    if (value == null) {
      return "";
    }
    if (value.getClass().isArray()) {
      // Arrays print as "{" plus each item, written as a Value of the element type and separated
      // by ", ", plus "}".
      StringBuilder sb = new StringBuilder("{");
      Type<Object> element = type.typeOf();
      for (int i = 0; i < Array.getLength(value); i++) {
        sb.append(i == 0 ? "" : ", ").append(new Value<>(element, Array.get(value, i)));
      }
      return sb.append('}').toString();
    }
    // Records, variants, types and dictionaries print through their own toString; everything else
    // prints through its string-type cast.
    return type.isRecordType() || value instanceof Variant || value instanceof Type
        || value instanceof ImmutableDictionary || value instanceof Dictionary
        ? String.valueOf(value) : Type.STRING.castStorage(this, null);
  }
}
