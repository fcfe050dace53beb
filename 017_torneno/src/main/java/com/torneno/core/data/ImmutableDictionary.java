/*
 * Holds keys and values in two parallel arrays of equal length, so lookups are linear scans and
 * order is insertion order. Nothing is ever written into those arrays after construction: the
 * constructor and every getter clone them. set builds new arrays and hands them to newInstance,
 * which subclasses override so that a changed copy keeps their class and extra state. Equality and
 * hashing go through toMap, so two dictionaries are equal when they are of the same class and hold
 * equal pairs.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** An unmodifiable map of text keys to Values, in key order; set returns a changed copy. */
public class ImmutableDictionary implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Shared by every caller of empty(); sharing it is possible because no method writes into the
   * arrays.
   */
  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new String[0], new Value[0]);

  private final String[] keys;
  private final Value<?>[] values;

  public ImmutableDictionary(String[] keys, Value<?>[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("Got " + keys.length + " keys and " + values.length + " values");
    }
    // Cloning means later changes to the caller's arrays do not reach this dictionary.
    this.keys = keys.clone();
    this.values = values.clone();
  }

  public ImmutableDictionary(java.util.List<String> keys, java.util.List<? extends Value> values) {
    this(keys.toArray(new String[0]), values.toArray(new Value[0]));
  }

  public static ImmutableDictionary empty() {
    return EMPTY;
  }

  public static ImmutableDictionary of(Map<String, ? extends Value<?>> map) {
    return new ImmutableDictionary(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
  }

  /** A dictionary of alternating keys and values: of("a", valueA, "b", valueB). */
  public static ImmutableDictionary of(Object... keysAndValues) {
    // For example, of("a", x, "b", y) has length 4 and gives two pairs. A non-String in a key
    // position fails with ClassCastException.
    if (keysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("Keys and values must come in pairs");
    }
    String[] k = new String[keysAndValues.length / 2];
    Value<?>[] v = new Value[k.length];
    for (int i = 0; i < k.length; i++) {
      k[i] = (String) keysAndValues[2 * i];
      v[i] = Value.valueOf(keysAndValues[2 * i + 1]);
    }
    return new ImmutableDictionary(k, v);
  }

  public String[] getKeys() {
    return keys.clone();
  }

  public java.util.List<String> getFieldKeys() {
    return Arrays.asList(getKeys());
  }

  public Value<?>[] getValues() {
    return values.clone();
  }

  /** The values, in key order. */
  public Value<?>[] getFieldStorageValuesAsArray() {
    return getValues();
  }

  /** The Java value (storage form) of that key; null when the key is absent or its value null. */
  public Object getAtKey(String key) {
    int i = indexOf(key);
    // Unlike get, this returns the Java value rather than the Value wrapper.
    return i < 0 || values[i] == null ? null : values[i].getValue();
  }

  public java.util.List<String> keys() {
    return getFieldKeys();
  }

  public java.util.Set<String> keySet() {
    // A LinkedHashSet so that iteration keeps key order.
    return new java.util.LinkedHashSet<>(Arrays.asList(keys));
  }

  public java.util.Set<Map.Entry<String, Value<?>>> entrySet() {
    return toMap().entrySet();
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }

  public int size() {
    return keys.length;
  }

  public boolean isEmpty() {
    return keys.length == 0;
  }

  public boolean containsKey(String key) {
    return indexOf(key) >= 0;
  }

  protected int indexOf(String key) {
    for (int i = 0; i < keys.length; i++) {
      // Returns the first match, so with duplicate keys only the first one is ever read or set.
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  /** The value of that key; a key that is absent gives a null value. */
  @SuppressWarnings("unchecked")
  public <T> Value<T> get(String key) {
    int i = indexOf(key);
    return i < 0 || values[i] == null ? Value.getNull() : (Value<T>) values[i];
  }

  public <T> Value<T> getValue(String key) {
    return get(key);
  }

  /** A copy with the key set to the value (added at the end when absent). */
  public ImmutableDictionary set(String key, Value<?> value) {
    int i = indexOf(key);
    // When the key is present, the existing keys array is reused; the constructor clones it, so
    // the copy still gets its own array. When absent, the keys grow by one slot at the end.
    String[] k = i >= 0 ? keys : Arrays.copyOf(keys, keys.length + 1);
    Value<?>[] v = Arrays.copyOf(values, k.length);
    // When the key is present, this rewrites the last key with itself; only when absent does the
    // new key fill the added slot. For example, setting "c" on [a, b] gives keys [a, b, c] with
    // the value at index 2.
    k[k.length - 1] = i >= 0 ? k[k.length - 1] : key;
    v[i >= 0 ? i : v.length - 1] = value;
    return newInstance(k, v);
  }

  /** Makes the copies that set returns; subclasses keep their own class and state. */
  protected ImmutableDictionary newInstance(String[] keys, Value<?>[] values) {
    return new ImmutableDictionary(keys, values);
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
    if (this == o) {
      return true;
    }
    // Comparing classes exactly means a RecordMap never equals a plain ImmutableDictionary holding
    // the same pairs.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return toMap().equals(((ImmutableDictionary) o).toMap());
  }

  @Override
  public int hashCode() {
    // Built from the same map as equals, so equal dictionaries hash alike.
    return Objects.hash(toMap());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < keys.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(keys[i]).append(": ").append(values[i]);
    }
    return sb.append('}').toString();
  }
}
