/*
 * Collects key and value pairs in a LinkedHashMap and passes them to Dictionary.of; putting a key
 * again replaces its value but keeps its first position.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a Dictionary from entries in the order they are put. */
public class DictionaryBuilder {
  private final Map<String, Value<?>> entries = new LinkedHashMap<>();

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder put(String key, Value<?> value) {
    entries.put(key, value);
    return this;
  }

  public Dictionary build() {
    return Dictionary.of(entries);
  }
}
