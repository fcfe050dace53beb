/*
 * Turns beans into plain nested values and back, recursively through toValue and fromValue.
 * Outward, an XML-bound bean becomes an ordered map of its read-write properties, arrays and
 * collections become Object arrays, and any other value passes unchanged. The TypedValue only
 * pairs that result with the given type id. Inward, the target class steers fromValue: containers
 * are rebuilt item by item, maps become new beans, and numbers are converted to the wanted boxed
 * type.
 */
package com.torneno.common.xml;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Converts between XML-bound beans and typed values. A bean's typed value holds its readable and
 * writable properties, by name, in a linked map; a list's holds an array of its items so. Going
 * back, a map fills a new bean through its setters; a value that already is of the wanted class is
 * returned as is. Nested XML-bound beans, lists and arrays are converted the same way.
 */
public final class JaxbConverter {
  private JaxbConverter() {
  }

  /** The typed value of the given type holding the bean's properties; beanClass is the class the type binds. */
  public static TypedValue toTypedValue(Object bean, Long typeId, TypeService ts, Class<?> beanClass)
    throws JaxbConversionException {
    return new TypedValue(typeId, toValue(bean));
  }

  /** The typed value of the given list type holding the beans' properties. */
  public static TypedValue toTypedValue(Object[] beans, Long listTypeId, TypeService ts) throws JaxbConversionException {
    // Each element is converted on its own, so a null bean stays a null entry in the list value.
    return new TypedValue(listTypeId, toValue(beans));
  }

  public static <T> T toObject(TypedValue typedValue, Class<T> cls, TypeService ts) throws JaxbConversionException {
    // A null typed value gives null rather than an exception.
    return typedValue == null ? null : cls.cast(fromValue(typedValue.getValue(), cls, null));
  }

  /** An array of the given component class holding the list's items. */
  public static Object toArray(TypedValue typedValue, Class<?> componentClass, TypeService ts)
    throws JaxbConversionException {
    Object value = typedValue == null ? null : typedValue.getValue();
    // The array class, taken from a zero-length instance, steers fromValue into its array branch;
    // a missing value gives an empty array, never null, so toList can rely on a length.
    return value == null ? Array.newInstance(componentClass, 0) : fromValue(value, Array.newInstance(componentClass, 0).getClass(), null);
  }

  @SuppressWarnings("unchecked")
  public static <T> List<T> toList(TypedValue typedValue, Class<T> cls, TypeService ts) throws JaxbConversionException {
    Object array = toArray(typedValue, cls, ts);
    List<T> list = new ArrayList<>(Array.getLength(array));
    for (int i = 0; i < Array.getLength(array); i++) {
      list.add((T) Array.get(array, i));
    }
    return list;
  }

  private static boolean isBound(Class<?> cls) {
    return cls.isAnnotationPresent(XmlRootElement.class) || cls.isAnnotationPresent(XmlType.class);
  }

  private static Object toValue(Object o) throws JaxbConversionException {
    if (o == null) {
      return null;
    }
    // A primitive array is not an Object[] and falls through to the leaf case, so an int[] is
    // returned unchanged.
    if (o instanceof Object[]) {
      Object[] in = (Object[]) o;
      Object[] out = new Object[in.length];
      for (int i = 0; i < in.length; i++) {
        out[i] = toValue(in[i]);
      }
      return out;
    }
    if (o instanceof Collection) {
      // Collections become arrays first, so a List and a Set both come out as Object[].
      return toValue(((Collection<?>) o).toArray());
    }
    if (!isBound(o.getClass())) {
      return o;
    }
    Map<String, Object> map = new LinkedHashMap<>();
    for (PropertyDescriptor p : properties(o.getClass())) {
      try {
        // A getter that returns null still gives an entry, so the map always has one key per
        // read-write property.
        map.put(p.getName(), toValue(p.getReadMethod().invoke(o)));
      } catch (ReflectiveOperationException e) {
        throw new JaxbConversionException("Cannot read property " + p.getName() + " of " + o.getClass().getName(), e);
      }
    }
    return map;
  }

  private static Object fromValue(Object value, Class<?> cls, Type genericType) throws JaxbConversionException {
    if (value instanceof TypedValue) {
      value = ((TypedValue) value).getValue();
    }
    if (value == null) {
      return null;
    }
    Class<?> boxed = box(cls);
    // A single non-array, non-collection value is wrapped as a one-item array before its items are
    // converted.
    if (cls.isArray() || Collection.class.isAssignableFrom(cls)) {
      Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray()
        : value.getClass().isArray() ? boxedItems(value) : new Object[] {value};
      // For a collection the item class comes from the setter's generic parameter; a raw or
      // wildcard type gives Object, which accepts every item as is.
      Class<?> itemClass = cls.isArray() ? cls.getComponentType() : itemClass(genericType);
      // A value already of the target type is returned untouched when every non-null item fits,
      // e.g. an Integer[] for an Integer[] target, which keeps the caller's own array or list.
      if (boxed.isInstance(value) && !needsItemConversion(items, itemClass)) {
        return value;
      }
      Object[] out = (Object[]) Array.newInstance(box(itemClass), items.length);
      for (int i = 0; i < items.length; i++) {
        out[i] = fromValue(items[i], itemClass, null);
      }
      if (!cls.isArray()) {
        // Any Set target gets a LinkedHashSet, which keeps item order and drops duplicates; every
        // other collection gets an ArrayList.
        Collection<Object> c = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
        c.addAll(Arrays.asList(out));
        return c;
      }
      if (!itemClass.isPrimitive()) {
        return out;
      }
      // Array.set unboxes each item into the primitive array, so a primitive array target needs
      // non-null items.
      Object primitive = Array.newInstance(itemClass, out.length);
      for (int i = 0; i < out.length; i++) {
        Array.set(primitive, i, out[i]);
      }
      return primitive;
    }
    if (boxed.isInstance(value)) {
      return value;
    }
    // A number maps to a boolean by comparing its longValue with zero, so 2 gives true and 0.5
    // truncates to 0 and gives false.
    if (value instanceof Number && boxed == Boolean.class) {
      return ((Number) value).longValue() != 0;
    }
    // Narrowing wraps as Java casts do, e.g. the Long 3000000000 aimed at an int becomes
    // -1294967296.
    if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
      return number((Number) value, boxed);
    }
    if (value instanceof Map) {
      return fromMap((Map<?, ?>) value, cls);
    }
    if (cls == String.class) {
      return value.toString();
    }
    throw new JaxbConversionException("Cannot convert a " + value.getClass().getName() + " to " + cls.getName());
  }

  private static boolean needsItemConversion(Object[] items, Class<?> itemClass) {
    for (Object item : items) {
      if (item != null && !box(itemClass).isInstance(item)) {
        return true;
      }
    }
    return false;
  }

  private static Object fromMap(Map<?, ?> map, Class<?> cls) throws JaxbConversionException {
    Object bean;
    try {
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      bean = c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new JaxbConversionException("Cannot create a " + cls.getName(), e);
    }
    Map<String, Object> byName = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      // Keys that are TypedValues are unwrapped and turned into strings, so a later key with the
      // same string form replaces an earlier one.
      Object key = e.getKey() instanceof TypedValue ? ((TypedValue) e.getKey()).getValue() : e.getKey();
      byName.put(String.valueOf(key), e.getValue());
    }
    // Map keys with no matching read-write property are ignored, and properties that are absent
    // from the map keep the value the constructor gave them.
    for (PropertyDescriptor p : properties(cls)) {
      if (byName.containsKey(p.getName())) {
        // Passing the setter's generic type lets a List<Foo> property convert its items into Foo
        // beans.
        Object v = fromValue(byName.get(p.getName()), p.getPropertyType(), p.getWriteMethod().getGenericParameterTypes()[0]);
        // Null cannot go to a primitive setter, so such a property keeps its default, e.g. 0 for
        // an int.
        if (v == null && p.getPropertyType().isPrimitive()) {
          continue;
        }
        try {
          p.getWriteMethod().invoke(bean, v);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
          throw new JaxbConversionException("Cannot set property " + p.getName() + " of " + cls.getName(), e);
        }
      }
    }
    return bean;
  }

  private static List<PropertyDescriptor> properties(Class<?> cls) throws JaxbConversionException {
    try {
      List<PropertyDescriptor> out = new ArrayList<>();
      // Stopping at Object leaves out the class property; properties with only a getter or only a
      // setter are skipped in both directions.
      for (PropertyDescriptor p : Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors()) {
        if (p.getReadMethod() != null && p.getWriteMethod() != null) {
          out.add(p);
        }
      }
      return out;
    } catch (IntrospectionException e) {
      throw new JaxbConversionException("Cannot inspect " + cls.getName(), e);
    }
  }

  private static Object[] boxedItems(Object array) {
    Object[] out = new Object[Array.getLength(array)];
    for (int i = 0; i < out.length; i++) {
      out[i] = Array.get(array, i);
    }
    return out;
  }

  private static Class<?> itemClass(Type genericType) {
    if (genericType instanceof ParameterizedType) {
      // Only a plain class argument counts; a nested generic such as List<List<Foo>> gives Object.
      Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
      if (arg instanceof Class) {
        return (Class<?>) arg;
      }
    }
    return Object.class;
  }

  private static Object number(Number n, Class<?> cls) {
    if (cls == Long.class) {
      return n.longValue();
    } else if (cls == Integer.class) {
      return n.intValue();
    } else if (cls == Double.class) {
      return n.doubleValue();
    } else if (cls == Float.class) {
      return n.floatValue();
    } else if (cls == Short.class) {
      return n.shortValue();
    } else if (cls == Byte.class) {
      return n.byteValue();
    }
    return n;
  }

  private static Class<?> box(Class<?> cls) {
    if (!cls.isPrimitive()) {
      return cls;
    }
    return cls == int.class ? Integer.class : cls == long.class ? Long.class : cls == boolean.class ? Boolean.class
      : cls == double.class ? Double.class : cls == float.class ? Float.class : cls == short.class ? Short.class
      : cls == byte.class ? Byte.class : Character.class;
  }
}
