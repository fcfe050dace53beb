/*
 * Converts in both directions between expression Values and platform TypedValues, recursing
 * through lists, maps, records and queries. typedValueToValue resolves a Type from the typed
 * value's type id and rebuilds its storage with fromTypedStorage. valueToTypedValue unwraps
 * variants and writes storage with toTypedStorage, whose array element classes come from
 * typedStorageClass. A Query is rebuilt as a Query data type record through queryFields and
 * criteriaValue. coreToJava and javaToCore cover the plain Java form used outside typed values.
 * All members are static, and the class keeps no state.
 */
package com.torneno.core;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.Search;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.QueryFilterConstants;
import com.torneno.core.expr.portable.cdt.SearchConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;

import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.namespace.QName;

/**
 * Converts between expression Values and the typed values of the platform APIs. Typed values hold
 * integers, booleans (1/0) and ids as Long, decimals as Double, text as String, dates, times and
 * timestamps as java.sql.Date, Time and Timestamp, lists as arrays, maps and dictionaries as
 * Map&lt;TypedValue, TypedValue&gt;, data type values as Object[] of their fields' typed storage in
 * field order and queries as the {@link Query} itself.
 */
public final class API {
  private API() {}

  /** The typed value as a Value (of the type that the caller expects, unchecked). */
  @SuppressWarnings("unchecked")
  public static <V extends Value<?>> V typedValueToValue(TypedValue typedValue) {
    // A null typed value gives null, not a null Value. The cast to V is unchecked, so a wrong
    // expected type fails only where the caller uses the result.
    return typedValue == null ? null : (V) toValue(typedValue.getInstanceType(), typedValue.getValue());
  }

  /** The typed value as a Value (of the type that the caller expects, unchecked). */
  @SuppressWarnings("unchecked")
  public static <V extends Value<?>> V typedValueToValue(PortableTypedValue typedValue) {
    return typedValue == null ? null : (V) toValue(typedValue.getInstanceType(), typedValue.getValue());
  }

  @SuppressWarnings("unchecked")
  private static <T> Value<T> toValue(Long typeId, Object value) {
    // A typed value without a type id is read as Type.NULL. Any other id is resolved through
    // Type.getType before its storage is rebuilt.
    Type<T> type = typeId == null ? (Type<T>) Type.NULL : Type.getType(typeId);
    return type.valueOf(fromTypedStorage(type, value));
  }

  @SuppressWarnings("unchecked")
  private static <T> T fromTypedStorage(Type<T> type, Object v) {
    // Null storage stays null at every depth, so null list elements, map values and record fields
    // pass through unchanged.
    if (v == null) {
      return null;
    }
    // A TypedValue nested in storage, such as a list element or map value, is first converted on
    // its own type id and then cast to the outer type's storage.
    if (v instanceof TypedValue) {
      return type.castStorage((Value<?>) typedValueToValue((TypedValue) v), null);
    }
    // Lists arrive as arrays. A list of integers held as Long[]{1L, 2L} becomes a new array of the
    // element type's storage class, with each element rebuilt recursively. This branch comes
    // before the Object[] record branch, so an array given for a list type is never read as record
    // fields.
    if (type.isListType() && v.getClass().isArray()) {
      Type<Object> element = type.typeOf();
      Object out = Array.newInstance(element.getStorageClass(), Array.getLength(v));
      for (int i = 0; i < Array.getLength(v); i++) {
        Array.set(out, i, fromTypedStorage(element, Array.get(v, i)));
      }
      return (T) out;
    }
    // A variant wraps the value; plain Java values are first made into Values through
    // Value.valueOf.
    if (type == Type.VARIANT) {
      return (T) new Variant(v instanceof TypedValue ? (Value<?>) typedValueToValue((TypedValue) v) : Value.valueOf(v));
    }
    // Map keys are turned into text: a TypedValue key uses its inner value, so a string-typed "a"
    // becomes "a", and a key 3 becomes "3". Values become Values in insertion order.
    if (v instanceof Map && (type == Type.MAP || type == Type.DICTIONARY || type.isRecordType())) {
      Map<String, Value<?>> fields = new LinkedHashMap<>();
      ((Map<?, ?>) v).forEach((k, val) -> fields.put(
          String.valueOf(k instanceof TypedValue ? ((TypedValue) k).getValue() : k),
          val instanceof TypedValue ? (Value<?>) typedValueToValue((TypedValue) val) : Value.valueOf(val)));
      return type.castStorage(fields, null);
    }
    // Data type values arrive as Object[] in property order. With properties [name, age] and
    // fields ["x", 3L, "extra"], the loop stops after two, so "extra" is ignored. A shorter array
    // leaves the remaining properties out of the map.
    if (v instanceof Object[] && type.getStorageClass() == Record.class) {
      PropertyDescriptor[] props = type.getInstanceProperties();
      Object[] fields = (Object[]) v;
      Map<String, Value<?>> byName = new LinkedHashMap<>();
      for (int i = 0; i < props.length && i < fields.length; i++) {
        byName.put(props[i].getName(), fields[i] instanceof TypedValue ? (Value<?>) typedValueToValue((TypedValue) fields[i])
            : ((Type<Object>) props[i].getType()).valueOf(fromTypedStorage((Type<Object>) props[i].getType(), fields[i])));
      }
      return (T) new Record(type, byName);
    }
    // A Query is rebuilt as a map of the Query data type's fields and then cast to the target
    // type's storage.
    if (v instanceof Query) {
      return type.castStorage(queryFields((Query<?>) v), null);
    }
    // Everything else, such as Long, Double, String and java.sql date types, is left to the type's
    // castStorage.
    return type.castStorage(v, null);
  }

  /** The fields of the Query data type: the paging, and the criteria as a logical expression. */
  private static Map<String, Value<?>> queryFields(Query<?> query) {
    Map<String, Value<?>> fields = new LinkedHashMap<>();
    PagingInfo p = query.getPagingInfo();
    // "pagingInfo" is put only when the query has paging. Each sort becomes a SortInfo record from
    // positional field and ascending values, in the paging's sort order.
    if (p != null) {
      Type<Record> sortType = Type.getType(SortInfoConstants.QNAME);
      Record[] sorts = p.getSort().stream().map(s -> new Record(sortType, new Object[] {s.getField(), s.isAscending()}))
          .toArray(Record[]::new);
      fields.put("pagingInfo", record(PagingInfoConstants.QNAME, Map.of("startIndex", Type.INTEGER.valueOf(p.getStartIndex()),
          "batchSize", Type.INTEGER.valueOf(p.getBatchSize()), "sort", sortType.listOf().valueOf(sorts))));
    }
    Criteria<?> c = query.getCriteria();
    if (c != null) {
      // Criteria that are not already a logical expression are wrapped in an AND of one condition.
      // A single filter therefore becomes AND(filter), and the field always holds a logical
      // expression at its top level.
      fields.put("logicalExpression", criteriaValue(c instanceof LogicalExpression ? c : new LogicalExpression<>(LogicalOperator.AND, c)));
    }
    return fields;
  }

  /** A logical expression, filter or search as a value of its data type. */
  private static Value<Record> criteriaValue(Criteria<?> c) {
    // Conditions are converted recursively, each wrapped as a Variant, so nested AND/OR trees keep
    // their shape as lists of variants.
    if (c instanceof LogicalExpression) {
      LogicalExpression<?> le = (LogicalExpression<?>) c;
      return record(LogicalExpressionConstants.QNAME, Map.of("operator", Type.STRING.valueOf(le.getOperator().name()),
          LogicalExpressionConstants.LOGICAL_EXPRESSION_OR_FILTER_OR_SEARCH, Type.LIST_OF_VARIANT.valueOf(le.getConditions().stream()
              .map(API::criteriaValue).map(Variant::toVariant).toArray(Variant[]::new))));
    }
    // The filter's operator is sent as its symbol rather than its enum name. A TypedValue filter
    // value is converted by its own type, and any other value goes through Value.valueOf.
    if (c instanceof Filter) {
      Filter<?> f = (Filter<?>) c;
      return record(QueryFilterConstants.QNAME, Map.of("field", Type.STRING.valueOf(f.getField()),
          "operator", Type.STRING.valueOf(f.getOperator().getSymbol()), "value", f.getValue() instanceof TypedValue
              ? (Value<?>) typedValueToValue((TypedValue) f.getValue()) : Value.valueOf(f.getValue())));
    }
    // Any criteria that is neither a logical expression nor a filter is treated as a Search; a
    // class that is neither fails the cast.
    return record(SearchConstants.QNAME, Map.of("searchQuery", Type.STRING.valueOf(((Search<?>) c).getSearchQuery())));
  }

  private static Value<Record> record(QName typeName, Map<String, Value<?>> fields) {
    // The type is looked up by qualified name, and the field map is wrapped as a Record value of
    // that type.
    Type<Record> type = Type.getType(typeName);
    return type.valueOf(new Record(type, fields));
  }

  /** The value in typed-value form. */
  public static TypedValue valueToTypedValue(com.torneno.core.Value<?> value) {
    // The cast to the portable Value relies on every core Value also being a portable Value.
    return valueToTypedValue((Value<?>) value);
  }

  /** The value in typed-value form. */
  public static TypedValue valueToTypedValue(Value<?> value) {
    if (value == null) {
      return null;
    }
    // A variant is unwrapped first, so the TypedValue carries the inner value's type id, not the
    // variant's.
    Value<?> v = value instanceof Variant ? ((Variant) value).toValue() : value;
    return new TypedValue(v.getType().getTypeId(), toTypedStorage(v.getType(), v.getValue()));
  }

  private static Object toTypedStorage(Type<?> type, Object v) {
    if (v == null) {
      return null;
    }
    // Lists become arrays whose component class comes from typedStorageClass, so a list of
    // integers becomes Long[] and a list of dates java.sql.Date[].
    if (type.isListType()) {
      Type<?> element = type.typeOf();
      Class<?> component = typedStorageClass(element);
      Object out = Array.newInstance(component, Array.getLength(v));
      for (int i = 0; i < Array.getLength(v); i++) {
        Object item = toTypedStorage(element, Array.get(v, i));
        // When the component class is TypedValue and the converted item is not one, the element is
        // wrapped instead: a variant element by its inner value, any other by a Value of the
        // element type.
        Array.set(out, i, component == TypedValue.class && !(item instanceof TypedValue)
            ? valueToTypedValue(element.equals(Type.VARIANT) ? ((Variant) Array.get(v, i)).toValue()
                : new Value<>((Type<Object>) element, Array.get(v, i))) : item);
      }
      return out;
    }
    if (v instanceof Variant) {
      return valueToTypedValue(((Variant) v).toValue());
    }
    // Dictionaries and records are read through toMap, so their fields are seen in their own order
    // before conversion.
    if (v instanceof ImmutableDictionary || v instanceof Dictionary || v instanceof Record) {
      Map<String, Value<?>> fields = v instanceof ImmutableDictionary ? ((ImmutableDictionary) v).toMap()
          : v instanceof Dictionary ? ((Dictionary) v).toMap() : ((Record) v).toMap();
      // A record whose type declares properties becomes Object[] in property order. A field
      // missing from the record leaves null at its position, and fields not among the properties
      // are dropped.
      if (v instanceof Record && type.getInstanceProperties().length > 0) {
        PropertyDescriptor[] props = type.getInstanceProperties();
        Object[] out = new Object[props.length];
        for (int i = 0; i < props.length; i++) {
          Value<?> f = fields.get(props[i].getName());
          out[i] = f == null ? null : toTypedStorage(f.getType(), f.getValue());
        }
        return out;
      }
      // Records without properties and all dictionaries become maps with STRING-typed keys, and
      // each field value is converted to a full TypedValue.
      Map<TypedValue, TypedValue> out = new LinkedHashMap<>();
      fields.forEach((k, f) -> out.put(new TypedValue(Type.STRING.getTypeId(), k), valueToTypedValue(f)));
      return out;
    }
    // A type used as a value is stored as its type id.
    if (v instanceof Type) {
      return ((Type<?>) v).getTypeId();
    }
    // Dates are stored as days since 1970-01-01. For example, 90 gives 1970-04-01 as a
    // java.sql.Date.
    if (type == Type.DATE || type == Type.DATE_WITH_TZ) {
      return java.sql.Date.valueOf(LocalDate.ofEpochDay((Integer) v));
    }
    // Times are stored as milliseconds of the day and turned into nanoseconds, so 3_600_000 gives
    // 01:00:00.
    if (type == Type.TIME) {
      return java.sql.Time.valueOf(LocalTime.ofNanoOfDay(((Integer) v).longValue() * 1_000_000));
    }
    // Timestamps are stored as Double milliseconds since the epoch, and the fraction is dropped,
    // so 1500.7 gives 1500 ms.
    if (type == Type.TIMESTAMP || type == Type.TIMESTAMP_WITH_TZ) {
      return new java.sql.Timestamp(((Double) v).longValue());
    }
    // Remaining Integer storage, such as integers and booleans, widens to Long, so 5 becomes 5L.
    // This check comes after the date and time checks, which also hold Integer storage.
    if (v instanceof Integer) {
      return ((Integer) v).longValue();
    }
    return v;
  }

  private static Class<?> typedStorageClass(Type<?> element) {
    Class<?> c = element.getStorageClass();
    // Date, time and timestamp are checked before the storage class because DATE and TIME store
    // Integer and TIMESTAMP stores Double. Without this order their lists would become Long[] or
    // Double[].
    if (element == Type.DATE || element == Type.DATE_WITH_TZ) {
      return java.sql.Date.class;
    }
    if (element == Type.TIME) {
      return java.sql.Time.class;
    }
    if (element == Type.TIMESTAMP || element == Type.TIMESTAMP_WITH_TZ) {
      return java.sql.Timestamp.class;
    }
    if (c == Integer.class) {
      return Long.class;
    }
    if (c == Double.class || c == String.class) {
      return c;
    }
    if (element == Type.TYPE) {
      return Long.class;
    }
    // A data type with properties uses Object[] elements, which matches the positional form
    // toTypedStorage produces for records.
    if (c == Record.class && element.getInstanceProperties().length > 0) {
      return Object[].class;
    }
    if (c == ImmutableDictionary.class || c == Dictionary.class || c == Record.class || c == RecordMap.class) {
      return Map.class;
    }
    // Any other element type uses TypedValue components, which makes the list loop wrap each
    // element as a full TypedValue.
    return TypedValue.class;
  }

  /**
   * A value's storage form as a plain Java object: dates, times and timestamps as java.sql.Date,
   * Time and Timestamp, booleans as Boolean, lists element by element; other values unchanged.
   */
  public static Object coreToJava(Long typeId, Object coreValue) {
    if (coreValue == null) {
      return null;
    }
    // The type is reduced to its foundation first, so a type built on a date, time or boolean is
    // handled like that base type.
    Type<?> type = Type.getType(typeId).getFoundation();
    // List elements are converted one by one into a plain Object[], whatever the element type.
    if (type.isListType() && coreValue.getClass().isArray()) {
      Object[] out = new Object[Array.getLength(coreValue)];
      for (int i = 0; i < out.length; i++) {
        out[i] = coreToJava(type.typeOf().getTypeId(), Array.get(coreValue, i));
      }
      return out;
    }
    // A boolean becomes true only when its stored form equals BOOLEAN_TRUE, so 1 gives true and 0
    // gives false.
    if (type == Type.BOOLEAN) {
      return Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(coreValue, null));
    }
    // Date, time and timestamp are first cast to their storage and then go through the same
    // java.sql conversion as typed values.
    if (type == Type.DATE || type == Type.TIME || type == Type.TIMESTAMP) {
      return toTypedStorage(type, type.castStorage(coreValue, null));
    }
    return coreValue;
  }

  /** A Java object (as JDBC or a data source gives it) in the storage form of the type of that id. */
  @SuppressWarnings("unchecked")
  public static <T> T javaToCore(Long typeId, Object javaValue) {
    // The Java value is cast to the storage form of the type with that id, with no further checks
    // here.
    return (T) Type.getType(typeId).castStorage(javaValue, null);
  }
}
