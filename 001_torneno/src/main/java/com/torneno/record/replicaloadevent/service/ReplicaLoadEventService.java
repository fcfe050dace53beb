package com.torneno.record.replicaloadevent.service;

import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

import java.util.List;

/**
 * This service defines all the write methods for dealing with replica load events
 */
public interface ReplicaLoadEventService extends ReplicaLoadEventReadService {

    /**
     * Returns a Long rather than the saved event.
     */
    Long create(ReplicaLoadEvent task);

    void update(ReplicaLoadEvent task);

    void delete(Long id);

    void deleteAll();

    /**
     * Takes two separate epoch-millisecond cutoffs, one for events that failed to start and one
     * for events that failed to complete.
     */
    List<String> markLongRunningAsFailed(long failToStartEpochMs, long failToCompleteEpochMs);

    /**
     * Ends as failed, at endTimeMs, every running or cancelling event that started on or before the
     * cutoff; returns the uuids of their record types.
     */
    List<String> markLongPendingAsFailed(long startedOnOrBeforeTimestamp, long endTimeMs);

}
