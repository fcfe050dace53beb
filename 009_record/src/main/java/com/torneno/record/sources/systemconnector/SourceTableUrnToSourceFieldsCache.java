package com.torneno.record.sources.systemconnector;

import com.torneno.cache.Cache;
import com.torneno.record.sources.schema.SourceField;
import com.torneno.type.TypeModificationImpacts;
import com.torneno.type.TypeServiceObserver;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The {@code SourceTableUrnToSourceFieldsCache} is a cache of {@link SourceField}s for source tables that are associated
 * with a system connector, so that repeated source field lookups do not need to query the source again.
 *
 * It implements {@link TypeServiceObserver} so that the cache is cleared when data types are modified.
 */
public final class SourceTableUrnToSourceFieldsCache implements TypeServiceObserver {

    private static final Logger LOG = Logger.getLogger(SourceTableUrnToSourceFieldsCache.class);
    private final Cache cache;

    public SourceTableUrnToSourceFieldsCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Gets the source fields for a source table URN by consulting the cache. If there's no entry, we then perform the
     * lookup using the {@code connector}. If the input source table URN does not have any source fields,
     * an entry representative of the "not found" state is added to the cache and we return {@code null}.
     *
     * @param sourceTableUrn The source table URN whose source fields are to be retrieved.
     * @param sourceTableName The name of the source table whose source fields are to be retrieved.
     * @param connector The {@code SourceSystemConnector} used to look up the source fields (if there's no entry in the
     * cache).
     * @param <T> The type of the system datatype-specific {@code SourceField}
     * @return The list of source fields for {@code sourceTableUrn}, or {@code null} if the table associated with
     * {@code sourceTableUrn} does not have any source fields.
     */
    public <T extends SourceField> List<T> getSourceFieldsForTableUrn(
            String sourceTableUrn,
            String sourceTableName,
            SourceSystemConnector<?, T> connector
    ) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Performing cache lookup for source fields in table with URN: " + sourceTableUrn);
        }
        // The cache is keyed by URN, but the connector is queried by table name, so callers must
        // pass a matching pair. A miss followed by a put is not atomic: concurrent misses may each
        // query the connector.
        List<T> cachedSourceFields = (List<T>) cache.get(sourceTableUrn);
        if (cachedSourceFields == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No entry found for source fields for table with URN " + sourceTableUrn
                        + ". Performing source lookup.");
            }
            List<T> sourceFields = connector.getFields(sourceTableName);
            // A null result is stored as an empty list. That empty entry marks "no fields", so
            // such a table is not queried again until it is removed or the cache is cleared.
            // copyOf keeps callers from changing the cached entry and rejects null elements.
            cachedSourceFields = sourceFields == null ? ImmutableList.of() : ImmutableList.copyOf(sourceFields);
            cache.fastPut(sourceTableUrn, cachedSourceFields);
        }
        // Callers get null, never an empty list, for a table with no fields.
        if (cachedSourceFields.isEmpty()) {
            return null;
        }
        if (LOG.isDebugEnabled()) {
            List<String> sourceFieldNames = cachedSourceFields.stream()
                    .map(SourceField::getName).collect(Collectors.toList());
            LOG.debug("Found the following source fields for the table with URN: "
                    + sourceTableUrn + ": " + sourceFieldNames);
        }

        return cachedSourceFields;
    }

    /**
     * Removes the specified {@code sourceTableUrn} from the cache.
     * @param sourceTableUrn The source table URN to be removed from the cache.
     */
    public void remove(String sourceTableUrn) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removing table with URN " + sourceTableUrn + " from the cache");
        }
        cache.remove(sourceTableUrn);
    }

    /**
     * Removes all entries from the cache.
     */
    public void clear() {
        cache.clear();
        LOG.debug("Cleared sourceTableUrn to source fields cache");
    }

    @Override
    public void datatypeModified(TypeModificationImpacts typeModificationImpacts) {
        clear();
    }

    @Override
    public void datatypeModified() {
        clear();
    }

    @VisibleForTesting
    int size() {
        return cache.size();
    }
}
