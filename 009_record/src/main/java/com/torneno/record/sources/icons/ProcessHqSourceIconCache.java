/*
 * Wraps a cache of SourceIcon values keyed by record source UUID and gates reads and writes behind
 * a feature toggle that is checked on every call. While the toggle is off, get always misses and
 * put does nothing. Remove and clear still act on the cache.
 */
package com.torneno.record.sources.icons;

import com.torneno.cache.Cache;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.features.FeatureToggleClient;

public class ProcessHqSourceIconCache {

    private static final String PHQ_SOURCE_ICON_CACHE_FEATURE_TOGGLE_ID = "ae.insights-data-exploration.data-catalog-source-icon-cache";

    private final Cache cache;
    private final FeatureToggleClient featureToggleClient;

    public ProcessHqSourceIconCache(PortableAppianCacheFactory appianCacheFactory, FeatureToggleClient featureToggleClient) {
        String CACHE_KEY = "appian/cache/jcs-processHqSourceIconCache-config.ccf";
        this.cache = appianCacheFactory.getCache(CACHE_KEY);
        this.featureToggleClient = featureToggleClient;
    }

    public SourceIcon get(String key) {
        if (isCacheDisabled()) {
            // Returning null makes callers treat a disabled cache exactly like a miss.
            return null;
        }
        return (SourceIcon) cache.get(key);
    }

    public void put(String key, SourceIcon sourceIcon) {
        // Null icons are never stored, so a null from get always means a miss or a disabled cache.
        if (sourceIcon == null || isCacheDisabled()) {
            return;
        }
        cache.put(key, sourceIcon);
    }

    public void remove(String key) {
        // Eviction ignores the toggle, so entries stored while the toggle was on are still
        // invalidated after it is turned off.
        cache.remove(key);
    }

    public void clear() {
        cache.clear();
    }

    private boolean isCacheDisabled() {
        return !featureToggleClient.isFeatureEnabled(PHQ_SOURCE_ICON_CACHE_FEATURE_TOGGLE_ID);
    }
}
