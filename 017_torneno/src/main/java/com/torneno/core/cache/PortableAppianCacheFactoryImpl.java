/*
 * Obtains each cache by asking the global cache manager's factory to create one under the given
 * name, so no cache objects are held by this class itself.
 */
package com.torneno.core.cache;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheManager;

/** The program's caches by name, shared with everything else that takes them from {@link CacheManager}. */
public class PortableAppianCacheFactoryImpl implements PortableAppianCacheFactory {
  @Override
  public Cache getCache(String name) {
    // Each call goes through the manager's factory; whether the same name returns the same cache
    // is up to that factory.
    return CacheManager.getInstance().getCacheFactory().createCache(name);
  }
}
