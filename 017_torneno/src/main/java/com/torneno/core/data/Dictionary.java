/*
 * Holds text keys and their Values in two parallel arrays. The constructor and getKeys clone those
 * arrays, and set builds a new Dictionary, so an instance never changes after it is built. Lookups
 * are linear scans by key, and equality compares the contents as maps.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A dictionary of text keys to Values, in key order; set returns a changed copy. */
public class Dictionary implements Serializable, FieldAddressable {
  private static final long serialVersionUID = 1L;

  private final String[] keys;
  private final Value<?>[] values;

  public Dictionary(String[] keys, Value<?>[] values) {
    // Keys and values pair up by position, so their lengths must match.
    if (keys.length != values.length) {
      throw new IllegalArgumentException("Got " + keys.length + " keys and " + values.length + " values");
    }
    // Both arrays are cloned, so later changes to the caller's arrays do not reach the dictionary.
    this.keys = keys.clone();
    this.values = values.clone();
  }

  public static Dictionary of(Map<String, ? extends Value<?>> map) {
    // Keys and values come from the same map, so their positions stay paired in the map's
    // iteration order.
    return new Dictionary(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
  }

  public String[] getKeys() {
    return keys.clone();
  }

  public String[] getFieldKeys() {
    return getKeys();
  }

  public int size() {
    return keys.length;
  }

  public Value<?> getValueAtIndex(int i) {
    return values[i];
  }

  /**
   * A linear scan that returns the first matching position, or -1 when the key is absent.
   */
  private int indexOf(String key) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public boolean containsKey(String key) {
    return indexOf(key) >= 0;
  }

  /** The value of that key; a key that is absent gives a null value. */
  @SuppressWarnings("unchecked")
  public <T> Value<T> getValue(String key) {
    int i = indexOf(key);
    // A missing key and a stored null both give Value.getNull(), never null.
    return i < 0 || values[i] == null ? Value.getNull() : (Value<T>) values[i];
  }

  public <T> Value<T> get(String key) {
    return getValue(key);
  }

  /** A copy with the key set to the value (added at the end when absent). */
  public Dictionary set(String key, Value<?> value) {
    int i = indexOf(key);
    // Setting an existing key reuses the keys array, which the constructor clones anyway. For keys
    // [a, b], set("c", v) copies both arrays to length 3 and writes c and v at index 2.
    String[] k = i >= 0 ? keys : Arrays.copyOf(keys, keys.length + 1);
    Value<?>[] v = Arrays.copyOf(values, k.length);
    if (i < 0) {
      k[k.length - 1] = key;
    }
    v[i >= 0 ? i : v.length - 1] = value;
    return new Dictionary(k, v);
  }

  public Map<String, Value<?>> toMap() {
    Map<String, Value<?>> m = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      m.put(keys[i], values[i]);
    }
    return m;
  }

  @Override
  public boolean equals(Object o) {
    // Comparison goes through toMap, whose map equality ignores order, so [a, b] and [b, a] with
    // the same values are equal, and hashCode hashes the same map to match.
    return this == o || (o instanceof Dictionary && toMap().equals(((Dictionary) o).toMap()));
  }

  @Override
  public int hashCode() {
    return Objects.hash(toMap());
  }

  @Override
  public String toString() {
    return toMap().toString();
  }
}
