package com.torneno.record.service;

import com.torneno.record.data.recordloaders.ReplicaLoadResult;

import java.util.Optional;
import java.util.concurrent.Future;

/**
 * A poller that will poll for load event statuses and wait for them to complete. When a load event does complete,
 * it will resolve the future associated with the trigger name. The poller only needs to know the trigger name, it will
 * retrieve all necessary metadata from load events from the DB.
 *
 * For trigger names that do not yet have a load event inserted into the DB yet, the polling thread will skip over
 * triggers until they have been created.
 */
public interface ReplicaSyncPoller {
    /**
     * Registers a new trigger. The polling thread will check the DB for the load event of this trigger and
     * complete the returned future once the load event has finished.
     *
     * @param triggerName the name of the trigger to poll for.
     * @param recordTypeUuid the uuid of the record type that the trigger is loading data into.
     * @return The future for accepting the results
     */
    Future<ReplicaLoadResult> registerTrigger(String triggerName, String recordTypeUuid);

    /**
     * Returns the future of a registered trigger for the record type. If several are registered,
     * whichever is met first is returned. Empty once its load event has finished and been
     * resolved.
     */
    Optional<Future<ReplicaLoadResult>> getFutureForRecordType(String recordTypeUuid);

    /**
     * Stays true until the load event of every trigger for the record type has finished and its
     * future has been completed.
     */
    boolean isTriggerRegisteredForRecordType(String recordTypeUuid);
}
