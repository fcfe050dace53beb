package com.torneno.record.replicaloadevent.service;

import com.torneno.record.replicaloadevent.ReplicaLoadEvent;

import java.util.List;

/**
 * This service defines all the write methods for dealing with replica load events
 * @param <T>  The type of replica load event that this service deals with,
 *             typically T should be a subclass of the ReplicaLoadEvent model class
 */
public interface ReplicaLoadEventService<T extends ReplicaLoadEvent> extends ReplicaLoadEventReadService<T> {

    /**
     * Returns a Long rather than the saved event.
     */
    Long create(T task);

    void update(T task);

    void delete(Long id);

    void deleteAll();

    /**
     * Takes two separate epoch-millisecond cutoffs, one for events that failed to start and one
     * for events that failed to complete.
     */
    List<String> markLongRunningAsFailed(long failToStartEpochMs, long failToCompleteEpochMs);

}
