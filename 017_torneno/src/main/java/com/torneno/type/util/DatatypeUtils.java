/*
 * Static helpers for walking and testing typed data. getFieldRefs resolves a dotted field path
 * against the type service one segment at a time, and isNullValue decides whether a typed value
 * counts as no value at all.
 */
package com.torneno.type.util;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.external.FieldRef;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/** Helpers on datatypes and typed values. */
public final class DatatypeUtils {
  private DatatypeUtils() {
  }

  /**
   * The properties that a dotted field path ("address.city") walks through, starting at the type
   * of that id; fails when a name is not a property of the type reached.
   */
  public static List<FieldRef> getFieldRefs(Long typeId, String fieldPath, TypeService ts) throws AppianException {
    if (fieldPath == null || fieldPath.isEmpty()) {
      throw new InvalidTypeException("No field given");
    }
    List<FieldRef> refs = new ArrayList<>();
    Long current = typeId;
    // The escaped dot splits on a literal dot; split drops trailing empty segments, so a.b. walks
    // only a and b.
    for (String name : fieldPath.split("\\.")) {
      Datatype dt = ts.getType(current);
      if (dt == null) {
        throw new InvalidTypeException("Unknown type id: " + current);
      }
      NamedTypedValue property = dt.getInstanceProperty(name);
      if (property == null) {
        throw new InvalidTypeException("Type " + dt.getQualifiedName() + " has no property " + name);
      }
      // Each ref records the type the property was found on, and the property's type becomes the
      // next lookup. With typeId 7 and address.city, where address on type 7 has type 12, the refs
      // are (7, address, 12) and then (12, city, the type of city).
      refs.add(new FieldRef(current, name, property.getInstanceType()));
      current = property.getInstanceType();
    }
    return refs;
  }

  /**
   * True for no value: a missing typed value, the null type, a null value, or a list with no
   * items.
   */
  public static boolean isNullValue(TypeService ts, TypedValue tv) {
    // Any of these counts as no value: no typed value, no inner value, or the NULL type.
    if (tv == null || tv.getValue() == null || AppianTypeLong.NULL.equals(tv.getInstanceType())) {
      return true;
    }
    Object v = tv.getValue();
    // An empty array counts as null only when its type is a list type or the type service does not
    // know the type. A non-empty array, or any other value such as an empty string, does not count
    // as null.
    if (v.getClass().isArray() && Array.getLength(v) == 0) {
      Datatype dt = ts.getType(tv.getInstanceType());
      return dt == null || dt.isListType();
    }
    return false;
  }
}
