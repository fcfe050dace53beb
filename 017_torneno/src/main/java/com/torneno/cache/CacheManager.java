/*
 * An eagerly created singleton that owns a single CacheFactory, so every caller of getInstance
 * shares the same named caches.
 */
package com.torneno.cache;

/** Holds the program's one {@link CacheFactory}. */
public final class CacheManager {
  private static final CacheManager INSTANCE = new CacheManager();
  private final CacheFactory cacheFactory = new CacheFactory();

  private CacheManager() {
  }

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public CacheFactory getCacheFactory() {
    return cacheFactory;
  }
}
