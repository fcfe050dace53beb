/*
 * Keeps the registry of expression types and converts Java objects into each type's storage form.
 * Built-in scalar types are made with fixed ids during static setup; a static block then points
 * derived types at the built-in type they are stored as, and the common list types come last.
 * Types first met by qualified name get ids from a counter. cast and castStorage unwrap Values and
 * Variants, then branch on the target type and its storage class; fromJson, readNested and
 * readBody rebuild values from JSON and finish through the same conversions.
 */
package com.torneno.core.expr.portable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.record.domain.RecordTypeInfo;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.namespace.QName;

/**
 * An expression type: its id, qualified name and the Java class that holds its values (its storage
 * form). Storage forms: Integer for integers, booleans (1/0), dates (days since 1970-01-01 UTC),
 * times (milliseconds since midnight) and ids of documents, groups, tasks and processes; Double for
 * decimals and timestamps (milliseconds since the epoch); String for text and user names; arrays of
 * the element's storage for lists; ImmutableDictionary for maps, Record for data types and RecordMap
 * for record types. Types are registered by id and qualified name; a data type that is asked for by
 * a qualified name that is not yet known is registered then, with its list type.
 */
public class Type<T> implements com.torneno.core.Type<T>, Serializable {
  private static final long serialVersionUID = 1L;
  /** The namespace of the built-in types, the one that the record domain's XML types use. */
  public static final String NAMESPACE = RecordTypeInfo.QNAME.getNamespaceURI();
  /**
   * Each registered type is in both maps; register writes both, so lookups by id and by name
   * agree. Reads need no lock, and creation locks on BY_ID.
   */
  private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
  private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
  /**
   * Ids for types registered at run time, taken two at a time: a type gets an even id and its list
   * type takes the next one.
   */
  private static final AtomicLong NEXT_ID = new AtomicLong(10_000);
  /**
   * Built-in ids below 100 put their list at id + 100, so INTEGER (1) gets list 101; higher ids
   * use id + 1.
   */
  private static final long LIST_OFFSET = 100;
  /**
   * Converts between day counts and millisecond counts for dates and timestamps.
   */
  private static final long MS_PER_DAY = 86_400_000L;
  /** List type names that differ from the element's name, beyond the "?list" suffix. */
  private static final Map<String, String> LIST_NAMES = Map.of("date", "Date", "time", "Time", "dateTime", "Datetime");

  /**
   * BOOLEAN is stored as Integer, with 1 for true and 0 for false; conversions compare against
   * these two constants.
   */
  public static final Integer BOOLEAN_TRUE = 1;
  public static final Integer BOOLEAN_FALSE = 0;

  /**
   * Each scalar registers itself as it is made, so these lines must come after the maps and the
   * counter that are declared above them.
   */
  public static final Type<Object> NULL = scalar(0, "Null", Object.class);
  public static final Type<Integer> INTEGER = scalar(1, "Integer", Integer.class);
  public static final Type<Double> DOUBLE = scalar(2, "Double", Double.class);
  public static final Type<String> STRING = scalar(3, "String", String.class);
  public static final Type<Integer> BOOLEAN = scalar(4, "Boolean", Integer.class);
  public static final Type<Integer> DATE = scalar(5, "date", Integer.class);
  public static final Type<Integer> TIME = scalar(6, "time", Integer.class);
  public static final Type<Double> TIMESTAMP = scalar(7, "dateTime", Double.class);
  public static final Type<Integer> DATE_WITH_TZ = scalar(8, "DateWithTimezone", Integer.class);
  public static final Type<Double> TIMESTAMP_WITH_TZ = scalar(9, "DatetimeWithTimezone", Double.class);
  public static final Type<Long> INTERVAL_D_S = scalar(10, "IntervalDayToSecond", Long.class);
  public static final Type<String> USERNAME = scalar(11, "Username", String.class);
  public static final Type<Integer> GROUP = scalar(12, "Group", Integer.class);
  public static final Type<String> USER_OR_GROUP = scalar(13, "UserOrGroup", String.class);
  public static final Type<Integer> DOCUMENT = scalar(14, "CollaborationDocument", Integer.class);
  public static final Type<Integer> TASK = scalar(15, "Task", Integer.class);
  public static final Type<Integer> PROCESS = scalar(16, "Process", Integer.class);
  public static final Type<Integer> PROCESS_MODEL = scalar(17, "ProcessModel", Integer.class);
  public static final Type<Type> TYPE = scalar(18, "Type", Type.class);
  public static final Type<ImmutableDictionary> MAP = scalar(19, "Map", ImmutableDictionary.class);
  public static final Type<Dictionary> DICTIONARY = scalar(20, "Dictionary", Dictionary.class);
  public static final Type<Variant> VARIANT = scalar(21, "Variant", Variant.class);
  public static final Type<RecordField> RECORD_FIELD = scalar(22, "RecordField", RecordField.class);
  public static final Type<String> RECORD_TYPE = scalar(23, "RecordType", String.class);
  public static final Type<String> RECORDTYPE_UUID = scalar(24, "RecordTypeUuid", String.class);
  public static final Type<Object> SENTINEL = scalar(25, "Sentinel", Object.class);
  public static final Type<String> RECORD_TYPE_REFERENCE = scalar(26, "RecordTypeReference", String.class);

  static {
    // Foundations are set after creation because the constructor makes each type its own
    // foundation; afterwards getFoundation reports GROUP as INTEGER and USERNAME as STRING.
    for (Type<?> t : new Type<?>[] {USERNAME, USER_OR_GROUP, RECORD_TYPE, RECORDTYPE_UUID, RECORD_TYPE_REFERENCE}) {
      t.foundationId = STRING.typeId;
    }
    for (Type<?> t : new Type<?>[] {GROUP, DOCUMENT, TASK, PROCESS, PROCESS_MODEL}) {
      t.foundationId = INTEGER.typeId;
    }
    // The time zone forms are stored like the plain date and timestamp.
    DATE_WITH_TZ.foundationId = DATE.typeId;
    TIMESTAMP_WITH_TZ.foundationId = TIMESTAMP.typeId;
  }

  /**
   * listOf registers each list here, after the foundation block: INTEGER's list gets id 101 and
   * name "Integer?list", and DATE's list gets "Date?list".
   */
  public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
  public static final Type<Double[]> LIST_OF_DOUBLE = DOUBLE.listOf();
  public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
  public static final Type<Integer[]> LIST_OF_BOOLEAN = BOOLEAN.listOf();
  public static final Type<Integer[]> LIST_OF_DATE = DATE.listOf();
  public static final Type<Integer[]> LIST_OF_TIME = TIME.listOf();
  public static final Type<Double[]> LIST_OF_TIMESTAMP = TIMESTAMP.listOf();
  public static final Type<Integer[]> LIST_OF_DATE_WITH_TZ = DATE_WITH_TZ.listOf();
  public static final Type<Double[]> LIST_OF_TIMESTAMP_WITH_TZ = TIMESTAMP_WITH_TZ.listOf();
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();
  public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();

  private final Long typeId;
  private final QName qName;
  private final Class<T> storageClass;
  /**
   * Set only for list types; being non-null is what makes isListType true and lets typeOf find the
   * element.
   */
  private final Long elementTypeId;
  /**
   * Starts as the type's own id and may be changed once the type exists, so it is volatile.
   */
  private volatile Long foundationId;
  /**
   * Caches the id of this type's list, which listOf fills in once under the BY_ID lock; volatile
   * so that the first read, taken without the lock, sees it.
   */
  private volatile Long listTypeId;
  /**
   * Always replaced as a whole array and never changed in place, so readers get a consistent array
   * without locking; inside Type, PropertyDescriptor means the nested class.
   */
  private volatile PropertyDescriptor[] instanceProperties = new PropertyDescriptor[0];

  protected Type(Long typeId, QName qName, Class<T> storageClass, Long elementTypeId) {
    this.typeId = typeId;
    this.qName = qName;
    this.storageClass = storageClass;
    this.elementTypeId = elementTypeId;
    this.foundationId = typeId;
  }

  /**
   * Scalar types have no element id, so isListType is false for them.
   */
  private static <T> Type<T> scalar(long id, String localName, Class<?> storage) {
    @SuppressWarnings("unchecked")
    Type<T> t = new Type<>(id, new QName(NAMESPACE, localName), (Class<T>) storage, null);
    return register(t);
  }

  /**
   * Overwrites any earlier entry with the same id or name; getOrRegister checks under the lock
   * first so that it never replaces a type.
   */
  private static <T> Type<T> register(Type<T> type) {
    BY_ID.put(type.typeId, type);
    BY_QNAME.put(type.qName, type);
    return type;
  }

  // ---- lookups ----

  @SuppressWarnings("unchecked")
  public static <T> Type<T> getType(Long typeId) {
    // A null id fails the same way as an unknown one.
    Type<?> t = typeId == null ? null : BY_ID.get(typeId);
    if (t == null) {
      throw new IllegalArgumentException("Unknown type id: " + typeId);
    }
    return (Type<T>) t;
  }

  /** The type of that qualified name; a data type not yet known is registered as a record type. */
  @SuppressWarnings("unchecked")
  public static <T> Type<T> getType(QName qName) {
    // An unknown name never fails here; it registers a new type stored as Record.
    return getOrRegister(Objects.requireNonNull(qName, "qName"), Record.class);
  }

  /** The type of that qualified name, registered with that storage class when not yet known. */
  @SuppressWarnings("unchecked")
  static <T> Type<T> getOrRegister(QName qName, Class<?> storageClass) {
    // The first check runs without the lock; the second, inside it, stops two threads from
    // registering one name twice and using up two ids.
    Type<?> t = BY_QNAME.get(qName);
    if (t == null) {
      synchronized (BY_ID) {
        t = BY_QNAME.get(qName);
        if (t == null) {
          // A type that gets 10000 leaves 10001 for its list, which listOf assigns as typeId + 1.
          t = register(new Type<>(NEXT_ID.getAndAdd(2), qName, storageClass, null));
        }
      }
    }
    return (Type<T>) t;
  }

  /** The type of a qualified name in its string form, "{namespace}localName". */
  public static <T> Type<T> getType(String qNameAsString) {
    // QName.valueOf reads "{ns}Foo" as namespace ns and local part Foo; text without braces has an
    // empty namespace and matches no built-in type.
    return getType(getQualifiedName(qNameAsString));
  }

  public static <T> Type<T> typeOf(Long typeId) {
    return getType(typeId);
  }

  public static QName getQualifiedName(String qNameAsString) {
    if (qNameAsString == null || qNameAsString.isEmpty()) {
      throw new IllegalArgumentException("No type name given");
    }
    return QName.valueOf(qNameAsString);
  }

  public static QName getQualifiedName(Long typeId) {
    return getType(typeId).getQName();
  }

  public static <E> Type<E[]> listOf(Long typeId) {
    // Registers the list type on first use, like listOf.
    return Type.<E>getType(typeId).listOf();
  }

  public static boolean isType(Type<?> type, Type<?> expected) {
    // Compares by type id; a null type never matches, even a null expected type.
    return type != null && type.equals(expected);
  }

  public static boolean isOneOf(Type<?> type, Type<?>... candidates) {
    for (Type<?> c : candidates) {
      if (isType(type, c)) {
        return true;
      }
    }
    return false;
  }

  /** True when type is scalarType or the list of scalarType. */
  public static boolean isListOrScalarOf(Type<?> type, Type<?> scalarType) {
    // Calling scalarType.listOf() registers that list type if it does not exist yet.
    return type != null && scalarType != null && (type.equals(scalarType) || type.equals(scalarType.listOf()));
  }

  public static Value<Integer> getBooleanValue(boolean b) {
    return BOOLEAN.valueOf(b ? BOOLEAN_TRUE : BOOLEAN_FALSE);
  }

  // ---- the type itself ----

  public Long getTypeId() {
    return typeId;
  }

  public QName getQName() {
    return qName;
  }

  public String getQNameAsString() {
    return qName.toString();
  }

  public String getTypeName() {
    return qName.getLocalPart();
  }

  public Class<T> getStorageClass() {
    return storageClass;
  }

  public boolean isListType() {
    return elementTypeId != null;
  }

  /**
   * Identity checks like this one depend on every type being the registered instance; readResolve
   * keeps that true for deserialized types.
   */
  public boolean isVariant() {
    return this == VARIANT;
  }

  public boolean isVariantOrListOfVariant() {
    return this == VARIANT || this == LIST_OF_VARIANT;
  }

  /**
   * The built-in type that this type is stored as: text for user names and record type UUIDs,
   * integer for groups, documents, tasks and processes, the plain date and timestamp for their
   * time zone forms, the list of the element's foundation for a list; otherwise the type itself.
   */
  public Type<?> getFoundation() {
    // A list's foundation comes from its element: a list of groups has element GROUP, whose
    // foundation is INTEGER, so the result is INTEGER's list, while a list of integers is its own
    // foundation.
    if (isListType()) {
      Type<?> element = typeOf();
      Type<?> f = element.getFoundation();
      return f == element ? this : f.listOf();
    }
    // The foundation id always belongs to a registered built-in type, so this lookup does not
    // throw.
    return getType(foundationId);
  }

  public boolean isRecordType() {
    // Data types registered by name store Record and record proxy types store RecordMap; both
    // count as record types.
    return storageClass == Record.class || storageClass == RecordMap.class;
  }

  public boolean isType(Type<?> other) {
    return equals(other);
  }

  /** The element type of a list type; a scalar type is its own element type. */
  public <E> Type<E> typeOf() {
    // A scalar returns itself, so typeOf is safe to call on either form.
    return isListType() ? getType(elementTypeId) : (Type<E>) this;
  }

  /** The list type of this type, registered on first use. */
  @SuppressWarnings("unchecked")
  public <E> Type<E> listOf() {
    // A list of a list is not built; asking a list type for its list gives back the same type.
    if (isListType()) {
      return (Type<E>) this;
    }
    Long id = listTypeId;
    if (id == null) {
      synchronized (BY_ID) {
        // Checked again inside the lock so that only one thread registers the list.
        if (listTypeId == null) {
          // Built-ins put their list at +100 (DATE 5 gives 105); registered types take the next id
          // (10000 gives 10001).
          long listId = typeId < LIST_OFFSET ? typeId + LIST_OFFSET : typeId + 1;
          // The list's storage is the array class of the element's storage, for example Integer[]
          // for Integer.
          Class<?> arrayClass = Array.newInstance(storageClass, 0).getClass();
          String local = qName.getLocalPart();
          // A few built-ins get a capitalised list name, "date" giving "Date?list"; others just
          // add "?list", "String" giving "String?list".
          QName listName = new QName(qName.getNamespaceURI(), LIST_NAMES.getOrDefault(local, local) + "?list");
          register(new Type<>(listId, listName, arrayClass, typeId));
          // The id is published only after register, so any thread that reads it also finds the
          // type in BY_ID.
          listTypeId = listId;
        }
        id = listTypeId;
      }
    }
    return getType(id);
  }

  @Override
  public PropertyDescriptor[] getInstanceProperties() {
    // Returns a copy so that callers cannot change the stored array.
    return instanceProperties.clone();
  }

  @Override
  public int getInstancePropertyIndex(String name) {
    // Reads the volatile field once so that the whole search uses one array.
    PropertyDescriptor[] props = instanceProperties;
    for (int i = 0; i < props.length; i++) {
      // Names match case-sensitively; -1 means no property has that name.
      if (props[i].getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /** Sets the properties of a data type (for record and data types whose fields are known). */
  public Type<T> setInstanceProperties(PropertyDescriptor... properties) {
    // Copies the given array so the caller keeps no handle on the stored one; null means no
    // properties.
    this.instanceProperties = properties == null ? new PropertyDescriptor[0] : properties.clone();
    return this;
  }

  /** A value of this type; the items of a list given in an array of another class are brought to its storage. */
  @SuppressWarnings("unchecked")
  public Value<T> valueOf(T value) {
    // Only list values are converted: an array already of the storage class, such as Integer[] for
    // a list of integers, is kept as it is, while another array such as Object[] is converted item
    // by item. Scalar values are wrapped without conversion.
    return new Value<>(this, isListType() && value instanceof Object[] && !storageClass.isInstance(value)
        ? (T) convert(value, null) : value);
  }

  /** A typed value from the platform APIs, converted to this type. */
  public Value<T> fromTypedValue(PortableTypedValue typedValue) {
    // The typed value is turned into a Value by the platform API and then cast to this type.
    return cast(com.torneno.core.API.typedValueToValue(typedValue), null);
  }

  public Value<T> nullValue() {
    return new Value<>(this, null);
  }

  public Value<T> getNull() {
    return nullValue();
  }

  /** Converts a Value or a Java object to a Value of this type. */
  public Value<T> cast(Object value, Object sessionOrContext) {
    // A Value already of this type is returned as the same object, not a copy.
    if (value instanceof Value && equals(((Value<?>) value).getType())) {
      @SuppressWarnings("unchecked")
      Value<T> same = (Value<T>) value;
      return same;
    }
    return new Value<>(this, castStorage(value, sessionOrContext));
  }

  /**
   * Converts a Value (its Java value) or a plain Java object to this type's storage form. The
   * session or script context is accepted for the callers' form; the conversions do not need it.
   */
  @SuppressWarnings("unchecked")
  public T castStorage(Object value, Object sessionOrContext) {
    Type<?> from = null;
    Object v = value;
    // Strips every layer of Value and Variant and remembers the type of the innermost Value, so
    // that stored numbers can be read by meaning (days for a date, milliseconds for a timestamp).
    while (v instanceof Value || v instanceof Variant) {
      if (v instanceof Variant) {
        v = ((Variant) v).getValue();
      } else {
        from = ((Value<?>) v).getType();
        v = ((Value<?>) v).getValue();
      }
    }
    return (T) convert(v, from);
  }

  private Object convert(Object v, Type<?> from) {
    // Null converts to null for every type.
    if (v == null) {
      return null;
    }
    // NULL and SENTINEL accept any object unchanged.
    if (this == NULL || this == SENTINEL) {
      return v;
    }
    if (this == VARIANT) {
      // A variant keeps the source type when one was seen; otherwise Value.valueOf works out a
      // type from the Java object.
      return new Variant(from != null ? new Value<>((Type<Object>) from, v) : Value.valueOf(v));
    }
    if (isListType()) {
      Type<?> element = typeOf();
      List<Object> items = new ArrayList<>();
      // A collection or any array is spread into items; a single object becomes a one-item list,
      // wrapped in its source type so that the element conversion still knows it.
      if (v instanceof Collection) {
        items.addAll((Collection<?>) v);
      } else if (v.getClass().isArray()) {
        for (int i = 0; i < Array.getLength(v); i++) {
          items.add(Array.get(v, i));
        }
      } else {
        items.add(from == null ? v : new Value<>((Type<Object>) from, v));
      }
      Object array = Array.newInstance(element.storageClass, items.size());
      for (int i = 0; i < items.size(); i++) {
        // Each item is converted recursively into the element's storage, so text "3" becomes
        // Integer 3 in a list of integers.
        Array.set(array, i, element.castStorage(items.get(i), null));
      }
      return array;
    }
    // A one-item array converts to a scalar as its only item; an empty or longer array fails.
    if (v.getClass().isArray() && !storageClass.isArray()) {
      int n = Array.getLength(v);
      if (n == 1) {
        return castStorage(Array.get(v, 0), null);
      }
      throw cannotCast(v);
    }
    if (storageClass == Integer.class) {
      return toInteger(v, from);
    }
    if (storageClass == Double.class) {
      return toDouble(v, from);
    }
    if (storageClass == Long.class) {
      if (v instanceof Number) {
        return ((Number) v).longValue();
      }
      if (v instanceof String) {
        // Text is trimmed, and text that is not a number fails with NumberFormatException.
        return Long.valueOf(((String) v).trim());
      }
      throw cannotCast(v);
    }
    if (storageClass == String.class) {
      return toText(v, from);
    }
    // Accepts a Type, a type id or a qualified name; an unknown id fails in getType, while an
    // unknown name is registered.
    if (this == TYPE) {
      if (v instanceof Type) {
        return v;
      }
      if (v instanceof Number) {
        return getType(((Number) v).longValue());
      }
      if (v instanceof QName) {
        return getType((QName) v);
      }
      throw cannotCast(v);
    }
    if (this == MAP) {
      if (v instanceof ImmutableDictionary) {
        return v;
      }
      if (v instanceof Dictionary) {
        // Dictionaries and records become maps over the same keys and values, through toMap.
        return ImmutableDictionary.of(((Dictionary) v).toMap());
      }
      if (v instanceof Record) {
        return ImmutableDictionary.of(((Record) v).toMap());
      }
      if (v instanceof Map) {
        return ImmutableDictionary.of(toValueMap((Map<?, ?>) v));
      }
      throw cannotCast(v);
    }
    if (this == DICTIONARY) {
      if (v instanceof Dictionary) {
        return v;
      }
      if (v instanceof ImmutableDictionary) {
        return Dictionary.of(((ImmutableDictionary) v).toMap());
      }
      if (v instanceof Record) {
        return Dictionary.of(((Record) v).toMap());
      }
      if (v instanceof Map) {
        return Dictionary.of(toValueMap((Map<?, ?>) v));
      }
      throw cannotCast(v);
    }
    if (storageClass == Record.class) {
      if (v instanceof Record) {
        Record r = (Record) v;
        // A record of another type is rebuilt as this type over the same fields; one already of
        // this type is kept.
        return equals(r.getType()) ? r : new Record(this, r.toMap());
      }
      if (v instanceof ImmutableDictionary) {
        return new Record(this, ((ImmutableDictionary) v).toMap());
      }
      if (v instanceof Dictionary) {
        return new Record(this, ((Dictionary) v).toMap());
      }
      if (v instanceof Map) {
        return new Record(this, toValueMap((Map<?, ?>) v));
      }
      throw cannotCast(v);
    }
    // Maps become RecordMaps tagged with this type's local part, which for a proxy type is the
    // record type UUID.
    if (storageClass == RecordMap.class && !(v instanceof RecordMap)
        && (v instanceof ImmutableDictionary || v instanceof Map)) {
      ImmutableDictionary d = v instanceof Map ? ImmutableDictionary.of(toValueMap((Map<?, ?>) v)) : (ImmutableDictionary) v;
      return new RecordMap(d.getKeys(), d.getValues(),
          ImmutableDictionary.of(RecordMap.RECORD_TYPE_KEY, STRING.valueOf(qName.getLocalPart())));
    }
    // Any other object is kept only when it already has the storage class; otherwise the
    // conversion fails.
    if (storageClass.isInstance(v)) {
      return v;
    }
    throw cannotCast(v);
  }

  private static Map<String, Value<?>> toValueMap(Map<?, ?> map) {
    Map<String, Value<?>> out = new java.util.LinkedHashMap<>();
    // Keys become text (a Value key by its Java value) and values become Values; LinkedHashMap
    // keeps the keys in order.
    map.forEach((k, val) -> out.put(String.valueOf(k instanceof Value ? ((Value<?>) k).getValue() : k),
        Value.valueOf(val)));
    return out;
  }

  private Integer toInteger(Object v, Type<?> from) {
    // Dates count days from the epoch, so the day after it is 1; a java.util.Date one millisecond
    // before the epoch gives -1 through floorDiv, not 0.
    if (this == DATE || this == DATE_WITH_TZ) {
      if (v instanceof java.sql.Date) {
        return (int) ((java.sql.Date) v).toLocalDate().toEpochDay();
      }
      if (v instanceof LocalDate) {
        return (int) ((LocalDate) v).toEpochDay();
      }
      if (v instanceof java.util.Date) {
        return (int) Math.floorDiv(((java.util.Date) v).getTime(), MS_PER_DAY);
      }
      // A timestamp becomes the day it falls in: 90,000,000 ms gives day 1.
      if (v instanceof Double && (from == TIMESTAMP || from == TIMESTAMP_WITH_TZ)) {
        return (int) Math.floorDiv(((Double) v).longValue(), MS_PER_DAY);
      }
      if (v instanceof String) {
        return (int) LocalDate.parse(((String) v).trim()).toEpochDay();
      }
    } else if (this == TIME) {
      if (v instanceof java.sql.Time) {
        // Times count milliseconds since midnight, so 01:00 gives 3,600,000.
        return (int) (((java.sql.Time) v).toLocalTime().toNanoOfDay() / 1_000_000);
      }
      if (v instanceof LocalTime) {
        return (int) (((LocalTime) v).toNanoOfDay() / 1_000_000);
      }
      if (v instanceof String) {
        return (int) (LocalTime.parse(((String) v).trim()).toNanoOfDay() / 1_000_000);
      }
      if (v instanceof Double && (from == TIMESTAMP || from == TIMESTAMP_WITH_TZ)) {
        // floorMod keeps the time of day for timestamps before the epoch: -1 ms gives 86,399,999,
        // one millisecond before midnight.
        return (int) Math.floorMod(((Double) v).longValue(), MS_PER_DAY);
      }
    } else if (this == BOOLEAN) {
      if (v instanceof Boolean) {
        return (Boolean) v ? BOOLEAN_TRUE : BOOLEAN_FALSE;
      }
      if (v instanceof Number) {
        // Any non-zero number is true, 0.5 included.
        return ((Number) v).doubleValue() != 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
      }
      if (v instanceof String) {
        String s = ((String) v).trim();
        // Blank text is a null boolean.
        if (s.isEmpty()) {
          return null;
        }
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
          return BOOLEAN_TRUE;
        }
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
          return BOOLEAN_FALSE;
        }
      }
      // Anything else fails, including text such as "yes".
      throw cannotCast(v);
    }
    // From here on the plain integer types and the id types convert alike.
    if (v instanceof Boolean) {
      return (Boolean) v ? 1 : 0;
    }
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      // NaN becomes null.
      if (Double.isNaN(d)) {
        return null;
      }
      if (v instanceof Double || v instanceof Float || v instanceof BigDecimal) {
        // Decimals round with Math.round: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.round(d);
      }
      long l = ((Number) v).longValue();
      // Whole numbers outside the int range fail; a BigInteger is checked by bit length because
      // longValue would silently truncate it.
      if (l != (int) l || (v instanceof java.math.BigInteger && ((java.math.BigInteger) v).bitLength() > 31)) {
        throw new IllegalArgumentException("Integer value out of range: " + v);
      }
      return (int) l;
    }
    if (v instanceof String) {
      String s = ((String) v).trim();
      if (s.isEmpty()) {
        return null;
      }
      try {
        // Text that is not a whole number is read as a decimal and rounded, so "12.6" gives 13.
        return Integer.valueOf(s);
      } catch (NumberFormatException e) {
        return (int) Math.round(Double.parseDouble(s));
      }
    }
    throw cannotCast(v);
  }

  private Double toDouble(Object v, Type<?> from) {
    if (this == TIMESTAMP || this == TIMESTAMP_WITH_TZ) {
      // java.sql.Date is excluded so that it is read by its calendar day below; java.sql.Time is
      // not taken as a timestamp.
      if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
        return (double) ((java.util.Date) v).getTime();
      }
      if (v instanceof java.sql.Date) {
        return (double) ((java.sql.Date) v).toLocalDate().toEpochDay() * MS_PER_DAY;
      }
      if (v instanceof Instant) {
        return (double) ((Instant) v).toEpochMilli();
      }
      if (v instanceof LocalDateTime) {
        // A LocalDateTime is read as UTC.
        return (double) ((LocalDateTime) v).toInstant(ZoneOffset.UTC).toEpochMilli();
      }
      if (v instanceof OffsetDateTime) {
        return (double) ((OffsetDateTime) v).toInstant().toEpochMilli();
      }
      if (v instanceof ZonedDateTime) {
        return (double) ((ZonedDateTime) v).toInstant().toEpochMilli();
      }
      if (v instanceof LocalDate) {
        return (double) ((LocalDate) v).toEpochDay() * MS_PER_DAY;
      }
      // Only an Integer known to be a date turns into midnight of that day: 1 gives 86,400,000.
      if (v instanceof Integer && (from == DATE || from == DATE_WITH_TZ)) {
        return (double) ((Integer) v).longValue() * MS_PER_DAY;
      }
      if (v instanceof String) {
        String s = ((String) v).trim();
        try {
          // An ISO instant with its offset is tried first; otherwise a local date-time (a space
          // between date and time is allowed) is read as UTC.
          return (double) Instant.parse(s).toEpochMilli();
        } catch (RuntimeException e) {
          return (double) LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
      }
    }
    // Booleans give 1.0 or 0.0.
    if (v instanceof Boolean) {
      return (Boolean) v ? 1d : 0d;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    if (v instanceof String) {
      String s = ((String) v).trim();
      // Blank text gives a null decimal.
      return s.isEmpty() ? null : Double.valueOf(s);
    }
    throw cannotCast(v);
  }

  private String toText(Object v, Type<?> from) {
    if (v instanceof String) {
      return (String) v;
    }
    // Stored booleans become "true" or "false", not "1" or "0".
    if (from == BOOLEAN && v instanceof Integer) {
      return BOOLEAN_TRUE.equals(v) ? "true" : "false";
    }
    if ((from == DATE || from == DATE_WITH_TZ) && v instanceof Integer) {
      // Date, time and timestamp storage become ISO text only when the source type is known; a
      // bare Integer is written as a number.
      return LocalDate.ofEpochDay((Integer) v).toString();
    }
    if (from == TIME && v instanceof Integer) {
      return LocalTime.ofNanoOfDay(((Integer) v).longValue() * 1_000_000).toString();
    }
    if ((from == TIMESTAMP || from == TIMESTAMP_WITH_TZ) && v instanceof Double) {
      // The fraction of a millisecond is dropped, and the text ends in "Z".
      return Instant.ofEpochMilli(((Double) v).longValue()).toString();
    }
    if (v instanceof Double) {
      double d = (Double) v;
      // Whole decimals below 1e15 lose their ".0": 3.0 gives "3", 3.5 gives "3.5", and 1e15 gives
      // "1.0E15".
      return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15
          ? String.valueOf((long) d) : String.valueOf(d);
    }
    if (v instanceof Type) {
      // Types are written as "{namespace}localName".
      return ((Type<?>) v).getQNameAsString();
    }
    return String.valueOf(v);
  }

  private IllegalArgumentException cannotCast(Object v) {
    return new IllegalArgumentException("Cannot cast " + v.getClass().getSimpleName() + " value " + v
        + " to type " + getTypeName());
  }

  // ---- JSON ----

  /**
   * Reads a value of this type from the JSON that Value.toJson writes; for the variant type, a
   * Variant of the type that the JSON tags or implies.
   */
  public Object fromJson(String json) {
    JsonElement e = JsonParser.parseString(json);
    // A variant gets a Variant of the type read from the JSON; any other type reads its own
    // storage form.
    return this == VARIANT ? new Variant(readNested(e)) : readBody(e);
  }

  /** A value nested in another: tagged with its type's name, or typed by its JSON form. */
  static Value<?> readNested(JsonElement e) {
    if (e == null || e.isJsonNull()) {
      // JSON null, or no element at all, gives the null value.
      return Value.getNull();
    }
    if (e.isJsonObject() && e.getAsJsonObject().has(Value.TYPE_TAG)) {
      JsonObject o = e.getAsJsonObject();
      // A tagged object names its type by local part, and that type reads the body.
      Type<Object> t = byTypeName(o.get(Value.TYPE_TAG).getAsString());
      return t.valueOf(t.readBody(o.get(Value.VALUE_TAG)));
    }
    if (e.isJsonPrimitive()) {
      JsonPrimitive p = e.getAsJsonPrimitive();
      if (p.isBoolean()) {
        return BOOLEAN.valueOf(p.getAsBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE);
      }
      if (p.isNumber()) {
        BigDecimal d = p.getAsBigDecimal();
        // "5" gives INTEGER, while "5.0" gives DOUBLE because of the dot, and 3000000000 gives
        // DOUBLE because it is above the int range.
        boolean integral = d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0;
        return integral && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && !p.getAsString().contains(".")
            ? INTEGER.valueOf(d.intValue()) : DOUBLE.valueOf(d.doubleValue());
      }
      return STRING.valueOf(p.getAsString());
    }
    if (e.isJsonArray()) {
      List<Value<?>> items = new ArrayList<>();
      e.getAsJsonArray().forEach(item -> items.add(readNested(item)));
      boolean primitives = true;
      for (JsonElement item : e.getAsJsonArray()) {
        primitives &= item.isJsonPrimitive();
      }
      // Only a list of variants is written as an array of objects (its tagged items).
      return items.isEmpty() || !primitives ? LIST_OF_VARIANT.valueOf(items.stream().map(Variant::toVariant)
          .toArray(Variant[]::new)) : Value.valueOf(items);
    }
    // An untagged object becomes a map whose values are read the same way.
    Map<String, Value<?>> fields = new java.util.LinkedHashMap<>();
    e.getAsJsonObject().entrySet().forEach(en -> fields.put(en.getKey(), readNested(en.getValue())));
    return MAP.valueOf(ImmutableDictionary.of(fields));
  }

  /** The registered type with that name (the local part of its qualified name), built-in types first. */
  private static Type<Object> byTypeName(String name) {
    // A name in the built-in namespace is found directly; otherwise the first registered type
    // whose local part matches is used, in any namespace.
    Type<?> t = BY_QNAME.get(new QName(NAMESPACE, name));
    if (t == null) {
      t = BY_ID.values().stream().filter(c -> c.getTypeName().equals(name)).findFirst()
          .orElseThrow(() -> new IllegalArgumentException("Unknown type name in JSON: " + name));
    }
    @SuppressWarnings("unchecked")
    Type<Object> typed = (Type<Object>) t;
    return typed;
  }

  /** The value of this type in the untagged form that Value.toJson writes, in storage form. */
  Object readBody(JsonElement e) {
    // Null in the JSON is null storage for every type.
    if (e == null || e.isJsonNull()) {
      return null;
    }
    if (this == VARIANT) {
      return new Variant(readNested(e));
    }
    if (isListType()) {
      Type<?> element = typeOf();
      List<Object> items = new ArrayList<>();
      e.getAsJsonArray().forEach(item -> items.add(element.readBody(item)));
      // Items are read by the element type, then castStorage turns them into the list's typed
      // array.
      return castStorage(items, null);
    }
    if (e.isJsonObject()) {
      JsonObject o = e.getAsJsonObject();
      // The time zone forms may be written as an object, with the value under "date" or "ts".
      if (this == DATE_WITH_TZ && o.has("date")) {
        return readBody(o.get("date"));
      }
      if (this == TIMESTAMP_WITH_TZ && o.has("ts")) {
        return readBody(o.get("ts"));
      }
      Map<String, Value<?>> fields = new java.util.LinkedHashMap<>();
      o.entrySet().forEach(en -> fields.put(en.getKey(), readNested(en.getValue())));
      // Other objects become a field map that castStorage turns into this type's storage, such as
      // a Record or a map.
      return castStorage(fields, null);
    }
    JsonPrimitive p = e.getAsJsonPrimitive();
    if (this == DATE || this == DATE_WITH_TZ) {
      // Removing "Z" lets a date or time written with that suffix parse as a local value.
      return (int) LocalDate.parse(p.getAsString().replace("Z", "")).toEpochDay();
    }
    if (this == TIME) {
      return (int) (LocalTime.parse(p.getAsString().replace("Z", "")).toNanoOfDay() / 1_000_000);
    }
    if (this == TIMESTAMP || this == TIMESTAMP_WITH_TZ) {
      return (double) Instant.parse(p.getAsString()).toEpochMilli();
    }
    if (this == BOOLEAN && p.isBoolean()) {
      return p.getAsBoolean() ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    }
    if (this == TYPE) {
      // A type is written as its numeric id.
      return getType(p.getAsLong());
    }
    if (this == RECORD_FIELD) {
      return parseRecordField(p.getAsString());
    }
    // Numbers pass as BigDecimal so that no precision is lost before the conversion to storage.
    return castStorage(p.isNumber() ? (Object) p.getAsBigDecimal() : p.getAsString(), null);
  }

  /** A record field reference from its stored form #"prefix recordTypeUuid/r1/.../fieldUuid". */
  private static RecordField parseRecordField(String storedForm) {
    // #"P U/r1/r2/F", where P is the prefix, loses its quotes and prefix and splits into record
    // type U, path [r1, r2] and field F; "U/F" gives an empty path.
    String s = storedForm.startsWith("#\"") ? storedForm.substring(2, storedForm.length() - 1) : storedForm;
    String prefix = com.torneno.core.expr.tree.LiteralObjectReference.RECORD_FIELD_PREFIX;
    String[] parts = (s.startsWith(prefix) ? s.substring(prefix.length()) : s).split("/");
    List<String> path = java.util.Arrays.asList(parts).subList(1, parts.length - 1);
    return new RecordField(parts[0], parts[parts.length - 1], null, path, null);
  }

  @Override
  public boolean equals(Object o) {
    // Types are equal only by id; their names and storage classes are not compared.
    return o == this || (o instanceof Type && typeId.equals(((Type<?>) o).typeId));
  }

  @Override
  public int hashCode() {
    return typeId.hashCode();
  }

  @Override
  public String toString() {
    return getQNameAsString();
  }

  /**
   * Deserialization swaps in the registered instance with the same name, so identity checks such
   * as this == VARIANT keep working. An unknown name is registered, and for a list the name
   * without "?list" is registered as the element type and its listOf used.
   */
  private Object readResolve() {
    Type<?> t = BY_QNAME.get(qName);
    if (t == null) {
      t = elementTypeId == null ? getOrRegister(qName, storageClass)
          : getOrRegister(new QName(qName.getNamespaceURI(), qName.getLocalPart().replaceFirst("\\?list$", "")),
              storageClass.getComponentType()).listOf();
    }
    return t;
  }

  /** A named, typed property of a data type. */
  public static class PropertyDescriptor extends com.torneno.core.Type.PropertyDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Inside Type the simple name PropertyDescriptor means this nested class, so
     * instanceProperties and setInstanceProperties take it and not the package-level class with
     * the same name.
     */
    public PropertyDescriptor(Type<?> type, String name) {
      super(type, name);
    }
  }
}
