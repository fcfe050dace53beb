package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * All three methods share the loadUpdates path and differ only in batching.
 * loadUpdatesWithoutBatches treats each RecordDataLoadUpdate as one batch, and
 * loadUpdatesWithBatches splits each update's ids into batches. Callers of loadUpdates must
 * already have ordered the list by record type and batched within each type. All take a non-null
 * list and report failures through RecordUpdateServiceResult.
 */
public interface RecordUpdateService {

    /**
     * Takes in a list of updates that have already been batched by object.
     * Each object provided in the list of updates will be used as a separate batch.
     * Invokes the same method as {@link RecordUpdateService#loadUpdates(List, ReplicaLoadContext)}
     * except each update is performed on a single batch by default.
     *
     * @param updates list of updates to apply, separated by object and updated Ids
     * @param context Replica load context that will provide details for how to format the messaging in the logs
     * @return whether or not there are any failures to report
     */
    RecordUpdateServiceResult loadUpdatesWithoutBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);

    /**
     * Takes in a list of updates that have already been batched by object.
     * Each object provided in the list of updates will be batched to load the provided Ids in batches.
     * Invokes the same method as {@link RecordUpdateService#loadUpdates(List, ReplicaLoadContext)} except
     * each record type def is provided in its own batch.
     *
     * @param updates list of updates to apply, separated by object and updated Ids
     * @param context Replica load context that will provide details for how to format the messaging in the logs
     * @return whether or not there are any failures to report
     */
    RecordUpdateServiceResult loadUpdatesWithBatches(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext context);

    /**
     * Runs the provided updates on a fixed thread pool.
     * Invokes the schedule manager to wait until all of the threads finish and aggregate their metadata.
     * When receiving an update to run on a node, it will be the Job's responsibility to batch the updates so that the list of updates will be
     * ordered by object and batched within those objects.
     * ie, for updates: (obj1: [uuid1, uuid2, uuid3, ...]), (obj2: [uuid30, uuid31, uuid32, ...]), (obj3: [uuid60, uuid61, uuid62, ...])
     * the job should circumvent executing obj3's updates before obj2 etc.
     *
     * @param updates     list of updates, separated by object and updated Ids
     * @param replicaLoadContext   Replica Load context that will provide details for how to format the messaging in the logs
     * @return whether or not there are any failures to report
     */
    RecordUpdateServiceResult loadUpdates(@Nonnull List<RecordDataLoadUpdate> updates, ReplicaLoadContext replicaLoadContext);

}
