/*
 * Keeps one Cache per name; computeIfAbsent is atomic, so callers racing on a new name all receive
 * the same instance.
 */
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates caches by name; the same name gives the same cache. */
public class CacheFactory {
  private final Map<String, Cache> caches = new ConcurrentHashMap<>();

  public Cache createCache(String name) {
    return caches.computeIfAbsent(name, Cache::new);
  }
}
