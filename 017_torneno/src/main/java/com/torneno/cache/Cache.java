/*
 * A named, thread-safe key-value store backed by a ConcurrentHashMap. Null keys are ignored on
 * read and removal, and storing a null value removes the entry instead.
 */
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named in-memory cache; thread-safe. Putting null removes the key. */
public class Cache {
  private final String name;
  private final Map<Object, Object> entries = new ConcurrentHashMap<>();

  public Cache(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The value for the key, or null when absent. */
  public Object get(Object key) {
    return key == null ? null : entries.get(key);
  }

  /**
   * A null value goes through remove because ConcurrentHashMap rejects null values, so a null key
   * with a null value does nothing.
   */
  public void put(Object key, Object value) {
    if (value == null) {
      remove(key);
    } else {
      entries.put(key, value);
    }
  }

  /** Like put; kept for callers that put without needing the previous value. */
  public void fastPut(Object key, Object value) {
    put(key, value);
  }

  public void remove(Object key) {
    if (key != null) {
      entries.remove(key);
    }
  }

  public void clear() {
    entries.clear();
  }

  public int size() {
    return entries.size();
  }
}
