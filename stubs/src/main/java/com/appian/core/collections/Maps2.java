// Replacement for the data service client's collection helpers.
package com.appian.core.collections;

import java.util.LinkedHashMap;
import java.util.function.Function;

/** Maps built from iterables. */
public final class Maps2 {
  private Maps2() {
  }

  /** The items keyed by the key function, in iteration order; a later item wins a key. */
  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(Iterable<V> items, Function<? super V, ? extends K> key) {
    LinkedHashMap<K, V> out = new LinkedHashMap<>();
    items.forEach(i -> out.put(key.apply(i), i));
    return out;
  }
}
