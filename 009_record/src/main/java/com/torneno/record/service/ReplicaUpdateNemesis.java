package com.torneno.record.service;

import com.torneno.record.data.recordloaders.RecordTypeDataUnloader;
import com.torneno.record.domain.ReplicaMetadata;

import java.util.List;
import java.util.Map;

/**
 * Hooks called at points during replica updates.
 * <p>
 * Every hook is a no-op here; subclasses can override them to inject behavior.
 */
public class ReplicaUpdateNemesis {

    /**
     * Every hook here must stay empty so that production runs are unaffected. Behavior belongs
     * only in subclasses.
     */
    public void loadUpdates_beforeCommit(int attemptNum) {
    }

    public void loadRecordDataToReplica_beforeFirstBatch(ReplicaMetadata preFirstBatchMetadata) {
    }

    public void loadRecordDataToReplica_afterLoadingBatches() {
    }

    public void loadRecordDataToReplica_beforeLoadingUpdatedPks(ReplicaMetadata preQueueProcessingMetadata) {
    }

    public void loadRecordDataToReplica_afterLoadingUpdatedPks() {
    }

    /**
     * Arguments are passed through as received; the default ignores them.
     */
    public void loadRecordDataToReplica_justBeforeUpdatedPkAdsCommit(
            int recursionLevel,
            String updatedPrimaryKeysAttributeUuid,
            List<Map<String, Object>> updatedPrimaryKeysResultBatch
    ) {
    }

    public void beforeUnloadRecordMetadataFromReplica(RecordTypeDataUnloader.UnloadContext context) {
    }
}
