package com.torneno.record.replicaloadevent.service;

import com.torneno.record.replicaloadevent.ErrorCodeWithArgs;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadStatsKpi;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * This service defines all the readonly methods for dealing with replica load events
 */
public interface ReplicaLoadEventReadService {
    /**
     * Takes a boxed Long, so a caller can pass null. What happens then is left to the
     * implementation.
     */
    ReplicaLoadEvent get(Long id);

    /**
     * Returns every event in one list with no paging, unlike the paged overloads of this
     * interface.
     */
    List<ReplicaLoadEvent> getAll();

    /**
     * The cutoff is epoch milliseconds as a primitive long, so it can never be null. The result is
     * a list of Long values, not hydrated events of type T.
     */
    List<Long> getRunning(Set<Long> recordTypeIds, long successLessThanEpochMs);

    /**
     * Calls task tailored for getting only primitive fields in replica load events
     * without hydrating overhead
     *
     * @param recordTypeUuids
     * @return Most recent done ReplicaLoadEvent for each deployed record
     */
    List<ReplicaLoadEvent> getReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUuids);

    /** The completed events of the given record types, latest first. */
    List<ReplicaLoadEvent> getCompletedReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUuids);

    /**
     * Returns one KPI object for the whole list of record type UUIDs, not one per type. Any
     * per-type breakdown must come from a different method.
     */
    ReplicaLoadStatsKpi getReplicaLoadStatsKpi(List<String> recordTypeUuids);

    /**
     * Get the ID of the latest failed designer save replica load event for a record type so that we can on-demand load
     * the newest setting for the to-be-saved definition
     *
     * @param recordTypeUuid  record type UUID of the failed replica load (will be a DRAFT_PREFIXED_RECORD_TYPE_UUID)
     * @param designerUuid record designer UUID of the replica load
     * @return latest failed designer save replica load event ID
     */
    Long getLatestFailedDesignerSaveReplicaLoadEventId(String recordTypeUuid, String designerUuid);

    /**
     * Get the ID of a manual replica load event for a record type that started after the timestamp (but is not a on-demand load) else null
     *
     * @param recordTypeUuid UUID of the record type
     * @param initiatorUuid UUID of the user who initiated the event
     * @param timestamp timestamp the event must have been created after
     * @return ID of the event found else null
     */
    Long getManualReplicaLoadEventStartedAfterTimeStamp(String recordTypeUuid, String initiatorUuid, Long timestamp);

    /**
     * Get the map of latest replica load event to their record trigger UUID.
     *
     * @param triggerUuids set of record trigger uuids
     * @return map of record trigger uuid to its latest replica load event.
     */
    Map<String, ReplicaLoadEvent> getLoadEventForTriggers(Set<String> triggerUuids);

    /**
     * Return the ErrorCodeWithArgs of a failed replica load event.
     *
     * @param replicaLoadEvent failed replica load event
     * @return Empty Optional if the replica load is not failed or doesn't exist
     */
    Optional<ErrorCodeWithArgs> getFailedLoadEventErrorCode(ReplicaLoadEvent replicaLoadEvent);

    /**
     * Calls task tailored for getting only primitive fields in replica load events
     * without hydrating overhead
     *
     * @param recordTypeUUids
     * @return Most recent done ReplicaLoadEvent for each deployed record
     */
    List<ReplicaLoadEvent> getReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUUids, PagingInfo pagingInfo);

    /**
     * Calls task that returns load events for each provided record type occurring on or after the given timestamp.
     *
     * @param recordTypeUuids the record types to fetch load events for
     * @param endTimeAtOrAfter epoch timestamp in millis; only load events with endTime &ge; this value are returned
     * @return list of load events matching, may be empty (never null)
     */
    List<ReplicaLoadEvent> getEventsByRecordTypeAndEndTime(List<String> recordTypeUuids, long endTimeAtOrAfter);

    /**
     * Returns a paginated list of history of replica load event start & end times for the given record type, newest first
     * @param recordTypeUuid the record type
     * @param pagingInfo
     * @return The paged subset.
     */
    DataSubset<ReplicaLoadEvent, Long> getReplicaLoadEventHistory(String recordTypeUuid, PagingInfo pagingInfo);
}
