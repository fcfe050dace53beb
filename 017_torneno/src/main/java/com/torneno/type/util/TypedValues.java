/*
 * Static factories that turn plain Java values into typed values. tvString wraps text, and
 * tvDictionary converts each map entry through tv, which recurses into nested maps.
 */
package com.torneno.type.util;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds typed values of the built-in types. */
public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String s) {
    return new TypedValue(AppianTypeLong.STRING, s);
  }

  /**
   * A dictionary of the map's entries, keyed by text typed values; a value that is not a typed
   * value already is typed after its Java class.
   */
  public static TypedValue tvDictionary(Map<String, ?> map) {
    Map<TypedValue, TypedValue> dict = new LinkedHashMap<>();
    // A null map gives an empty dictionary, not null.
    if (map != null) {
      map.forEach((k, v) -> dict.put(tvString(k), tv(v)));
    }
    return new TypedValue(AppianTypeLong.DICTIONARY, dict);
  }

  /**
   * The order of the checks matters: typed values pass through unchanged, and Double and Float are
   * tested before the general Number case. Booleans become 1 or 0 under BOOLEAN, other numbers go
   * through longValue under INTEGER, and any other object becomes its toString text.
   */
  private static TypedValue tv(Object v) {
    if (v instanceof TypedValue) {
      return (TypedValue) v;
    } else if (v == null) {
      return new TypedValue(AppianTypeLong.NULL, null);
    } else if (v instanceof String) {
      return tvString((String) v);
    } else if (v instanceof Boolean) {
      return new TypedValue(AppianTypeLong.BOOLEAN, (Boolean) v ? 1L : 0L);
    } else if (v instanceof Double || v instanceof Float) {
      return new TypedValue(AppianTypeLong.DOUBLE, ((Number) v).doubleValue());
    } else if (v instanceof Number) {
      return new TypedValue(AppianTypeLong.INTEGER, ((Number) v).longValue());
    } else if (v instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, ?> m = (Map<String, ?>) v;
      return tvDictionary(m);
    }
    return tvString(v.toString());
  }
}
