package com.torneno.record.service;

import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.TraceLevel;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.RecordReplicaMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.persistence.RecordReplicaMetadataDao;
import com.torneno.record.service.cache.RecordReplicaMetadataCache;
import com.torneno.record.transaction.SpringTransactionContext;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads check the cache before the DAO. Writes evict the cached entry only after the transaction
 * commits, so a rollback leaves the cache matching the unchanged row.
 */
public class RecordReplicaMetadataServiceImpl implements ReplicaMetadataService {

    private static final Logger LOG = Logger.getLogger(RecordReplicaMetadataServiceImpl.class);

    private final SpringTransactionContext springTransactionContext;
    private final RecordReplicaMetadataCache metadataCache;
    private final DataClient dataClient;
    private final RecordReplicaMetadataDao recordReplicaMetadataDao;

    public RecordReplicaMetadataServiceImpl(SpringTransactionContext springTransactionContext,
                                            RecordReplicaMetadataCache recordReplicaMetadataCache,
                                            DataClient dataClient,
                                            RecordReplicaMetadataDao recordReplicaMetadataDao) {
        this.springTransactionContext = springTransactionContext;
        this.metadataCache = recordReplicaMetadataCache;
        this.dataClient = dataClient;
        this.recordReplicaMetadataDao = recordReplicaMetadataDao;
    }

    @Transactional
    public void createReplicaMetadata(Long id, String recordTypeUuid) {
        ReplicaMetadata metadata = new RecordReplicaMetadata(id, recordTypeUuid);
        recordReplicaMetadataDao.create(metadata);
        removeCachedMetadataAfterTransaction(recordTypeUuid);
    }

    @Transactional
    public void deleteReplicaMetadata(String recordTypeUuid) {
        recordReplicaMetadataDao.deleteByRecordTypeUuid(recordTypeUuid);
        removeCachedMetadataAfterTransaction(recordTypeUuid);
    }

    public void deleteAllNonSystemReplicaMetadata() {
        recordReplicaMetadataDao.deleteAllNonSystem();
        metadataCache.clear();
    }

    @Transactional
    public void deleteAllReplicaMetadata() {
        recordReplicaMetadataDao.deleteAll();
        metadataCache.clear();
    }

    @Override
    @Transactional
    public void publishReplicaMetadata(ReplicaMetadata replicaMetadata) {
        // The argument must be a RecordReplicaMetadata, or the cast throws ClassCastException.
        recordReplicaMetadataDao.update((RecordReplicaMetadata) replicaMetadata);
        removeCachedMetadataAfterTransaction(replicaMetadata.getRecordTypeUuid());
    }

    @Override
    @Transactional
    public ReadOnlyReplicaMetadata getReplicaMetadata(String recordTypeUuid) {
        // A miss also happens whenever the cache toggle is off. A null from the DAO is not cached,
        // because put ignores null, so an unknown uuid hits the DAO on every call.
        ReadOnlyReplicaMetadata metadata = metadataCache.get(recordTypeUuid);
        if (metadata == null) {
            metadata = recordReplicaMetadataDao.getByRecordTypeUuid(recordTypeUuid);
            metadataCache.put(metadata);
        }
        return metadata;
    }

    @Override
    @Transactional
    public List<ReadOnlyReplicaMetadata> getReplicaMetadata(Set<String> recordTypeUuids) {
        // Unknown uuids are dropped, so the result can be shorter than the input set.
        return recordTypeUuids.stream()
                .map(this::getReplicaMetadata)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Check if the replica (as tracked by the provided replicaMetadata) is currently available/valid
     *
     * Decision is based on replication view and isLive indicator
     *  - If replication view uuid and isLiveAttrUuid have values then checks ADS to see if the isLive attribute exists
     *      - Replica is only valid if the attribute is found
     *
     * @param replicaMetadata to check against ADS
     * @return true if the replica is valid, false otherwise
     */
    @Override
    public boolean isReplicaValid(ReadOnlyReplicaMetadata replicaMetadata) {
        return getInvalidReplicasFromAds(Collections.singletonList(replicaMetadata)).isEmpty();
    }

    /**
     * Check if the replica of the given record type is currently available/valid
     *
     * Decision is based on replication view and isLive indicator
     *  - If replication view uuid and isLiveAttrUuid have values then checks ADS to see if the isLive attribute exists
     *      - Replica is only valid if the attribute is found
     *
     * @param recordTypeUuid of the record type whose replica metadata is checked
     * @return true if the replica is valid, false otherwise
     */
    @Transactional
    public boolean isReplicaValid(String recordTypeUuid) {
        // An unknown uuid yields null metadata, which counts as invalid.
        return getInvalidReplicasFromAds(Collections.singletonList(getReplicaMetadata(recordTypeUuid))).isEmpty();
    }

    /**
     * Returns the replicas that fail the local checks plus those whose isLive attribute is not
     * found in ADS; an empty list means all are valid. ADS is queried only when some replica
     * passes the local checks. A query failure is logged and rethrown.
     */
    public List<ReadOnlyReplicaMetadata> getInvalidReplicasFromAds(List<ReadOnlyReplicaMetadata> listReplicaMetadata) {
        // Keyed by isLive attribute uuid. If two replicas share one, only the last is kept,
        // checked and reported.
        Map<String, ReadOnlyReplicaMetadata> isLiveAttrToReplicaMetadata = new HashMap<>();
        List<ReadOnlyReplicaMetadata> invalidReplicaMetadataList = getInvalidReplicaMetadata(listReplicaMetadata);
        // Null entries are already in the invalid list, so they are filtered out before their
        // attributes are read.
        listReplicaMetadata.stream()
                .filter(replicaMetadata -> !invalidReplicaMetadataList.contains(replicaMetadata))
                .forEach(replicaMetadata ->
                        isLiveAttrToReplicaMetadata.put(
                                replicaMetadata.getAttributesMetadataAsPojoReadOnly().getIsLiveAdsAttributeUuid(),
                                replicaMetadata
                        )
                );
        if (!isLiveAttrToReplicaMetadata.isEmpty()) {
            try {
                Query query = Query.searchSpace("Attribute")
                        .filter(Query.Filter.op("in", "uuid", isLiveAttrToReplicaMetadata.keySet()))
                        .project("uuid");

                final Map<String, Object> queryOptions = new HashMap<>();
                queryOptions.put("traceLevel", TraceLevel.DISABLED);

                List<Map<String, Object>> queryResultMaps = dataClient.runWithAdditionalGroups(
                        new long[]{-2}, () -> dataClient.query(query, queryOptions)
                );

                // This list will contain the isLive attribute uuids that exist in ADS
                List<Object> isLiveAttrUuids = queryResultMaps.stream()
                        .map(stringObjectMap -> stringObjectMap.get("uuid"))
                        .collect(Collectors.toList());

                // Remove all of the valid replicas under check by this method
                // so the invalid replicas are left
                isLiveAttrUuids.forEach(isLiveAttrToReplicaMetadata::remove);
                invalidReplicaMetadataList.addAll(isLiveAttrToReplicaMetadata.values());
            } catch (Exception e) {
                LOG.error("An error occurred while checking the status of a set of record type " +
                        "isLiveAdsAttrUuids(" + isLiveAttrToReplicaMetadata.keySet().toString() + ") : " + e);
                // Rethrown, so the caller gets the exception rather than a validity answer.
                throw e;
            }
        }
        return invalidReplicaMetadataList;
    }

    /**
     * These fail without asking ADS: null metadata, an empty replica view uuid, missing attributes
     * metadata, or a null isLive attribute uuid.
     */
    private List<ReadOnlyReplicaMetadata> getInvalidReplicaMetadata(List<ReadOnlyReplicaMetadata> replicaMetadataList) {
        return replicaMetadataList.stream()
                .filter(metadata ->
                        metadata == null ||
                        Strings.isNullOrEmpty(metadata.getReplicaViewUuid()) ||
                        metadata.getAttributesMetadataAsPojoReadOnly() == null ||
                        metadata.getAttributesMetadataAsPojoReadOnly().getIsLiveAdsAttributeUuid() == null)
                .collect(Collectors.toList());
    }

    private void removeCachedMetadataAfterTransaction(String recordTypeUuid) {
        springTransactionContext.registerAfterCommit(() -> {
            metadataCache.remove(recordTypeUuid);
        });
    }

}
