/*
 * Caches read-only replica metadata keyed by record type uuid, behind a feature toggle. With the
 * toggle off, get always misses and put stores nothing. remove and clear act on the underlying
 * cache whatever the toggle says, so stale entries can still be dropped.
 */
package com.torneno.record.service.cache;

import com.torneno.cache.Cache;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;

public class RecordReplicaMetadataCacheImpl implements RecordReplicaMetadataCache {

    public static final String CACHE_KEY = "appian/cache/jcs-recordReplicaMetadataCache-config.ccf";
    public static final String METADATA_CACHE_FEATURE_TOGGLE_ID = "ae.records-data-sync.metadata-cache";

    private final Cache cache;
    private final FeatureToggleClient featureToggleClient;

    public RecordReplicaMetadataCacheImpl(Cache cache, FeatureToggleClient featureToggleClient) {
        this.cache = cache;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public ReadOnlyReplicaMetadata get(String uuid) {
        // The toggle is read on every call, not once at construction.
        if (isCacheDisabled()) {
            return null;
        }
        return (ReadOnlyReplicaMetadata) cache.get(uuid);
    }

    @Override
    public void put(ReadOnlyReplicaMetadata replicaMetadata) {
        // Null metadata is skipped silently. A null uuid throws instead, because the uuid is the
        // cache key.
        if (replicaMetadata == null || isCacheDisabled()) {
            return;
        }
        // Uses the same record type uuid key that get and remove take.
        String uuid = replicaMetadata.getRecordTypeUuid();
        if (uuid == null) {
            throw new IllegalArgumentException("Cannot put metadata in cache with a null uuid");
        }
        cache.put(uuid, replicaMetadata);
    }

    @Override
    public void remove(String uuid) {
        cache.remove(uuid);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    public int size() {
        return cache.size();
    }

    private boolean isCacheDisabled() {
        return !featureToggleClient.isFeatureEnabled(METADATA_CACHE_FEATURE_TOGGLE_ID);
    }
}
