/*
 * Declares lookup of a cache by name. Callers name the cache they want, and the implementation
 * decides where it comes from.
 */
package com.torneno.core.cache;

import com.torneno.cache.Cache;

/** Gives the cache configured under a name (e.g. its configuration file's path). */
public interface PortableAppianCacheFactory {
  Cache getCache(String name);
}
