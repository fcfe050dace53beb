/*
 * Wraps two DAOs, one for load events and one for their errors, behind methods that each run in a
 * Spring transaction, read-only for queries. Most methods pass straight through to the DAO. The
 * rest add a little logic: they skip the query on empty input, sort or merge results by
 * LATEST_FIRST, decode the first stored error of a failed event into an ErrorCodeWithArgs, and
 * fail stale running events in one update followed by a lookup of the record types touched. No
 * state is kept between calls beyond the two DAOs.
 */
package com.torneno.record.replicaloadevent.service;

import com.torneno.record.persistence.ReplicaLoadErrorDao;
import com.torneno.record.persistence.ReplicaLoadEventDao;
import com.torneno.record.replicaloaderror.ReplicaLoadError;
import com.torneno.record.replicaloadevent.ErrorCodeWithArgs;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.ReplicaLoadStatsKpi;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

/**
 * The replica load events (one per sync run) and the errors of failed ones, read and written
 * through the DAOs in a transaction of their own.
 */
public class ReplicaLoadEventServiceImpl implements ReplicaLoadEventService {
  /**
   * Orders by id, highest first. nullsFirst is applied before reversed, so events with no id sort
   * last: for ids 7, null and 9 the order is 9, 7, null.
   */
  private static final Comparator<ReplicaLoadEvent> LATEST_FIRST = Comparator.comparing(ReplicaLoadEvent::getId,
      Comparator.nullsFirst(Comparator.naturalOrder())).reversed();

  private final ReplicaLoadEventDao replicaLoadEventDao;
  private final ReplicaLoadErrorDao replicaLoadErrorDao;

  public ReplicaLoadEventServiceImpl(ReplicaLoadEventDao replicaLoadEventDao, ReplicaLoadErrorDao replicaLoadErrorDao) {
    this.replicaLoadEventDao = replicaLoadEventDao;
    this.replicaLoadErrorDao = replicaLoadErrorDao;
  }

  @Override
  @Transactional(readOnly = true)
  public ReplicaLoadEvent get(Long id) {
    return replicaLoadEventDao.get(id);
  }

  @Override
  @Transactional(readOnly = true)
  public List<ReplicaLoadEvent> getAll() {
    return replicaLoadEventDao.getAll();
  }

  /** The ids among the given ones of events still running that started after the cutoff. */
  @Override
  @Transactional(readOnly = true)
  public List<Long> getRunning(Set<Long> ids, long startedAfterEpochMs) {
    // An empty set returns an empty immutable list without reaching the DAO.
    return ids.isEmpty() ? List.of() : replicaLoadEventDao.getRunning(ids, startedAfterEpochMs);
  }

  @Override
  @Transactional(readOnly = true)
  public List<ReplicaLoadEvent> getReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUuids) {
    return replicaLoadEventDao.getLatestEventsForRecordTypeUuids(recordTypeUuids);
  }

  @Override
  @Transactional(readOnly = true)
  public List<ReplicaLoadEvent> getReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUuids,
      PagingInfo pagingInfo) {
    // Passes a null status to the DAO, where the completed variant passes COMPLETED.
    return replicaLoadEventDao.getLatestEventsForRecordTypeUuids(recordTypeUuids, pagingInfo, null);
  }

  /** The latest completed event of each record type, latest first. */
  @Override
  @Transactional(readOnly = true)
  public List<ReplicaLoadEvent> getCompletedReplicaLoadEventsForRecordTypeUuids(List<String> recordTypeUuids) {
    // Copied into a new list so the sort never changes the list the DAO returned.
    List<ReplicaLoadEvent> events = new ArrayList<>(
        replicaLoadEventDao.getLatestEventsForRecordTypeUuids(recordTypeUuids, null, ReplicaLoadEventStatus.COMPLETED));
    events.sort(LATEST_FIRST);
    return events;
  }

  @Override
  @Transactional(readOnly = true)
  public ReplicaLoadStatsKpi getReplicaLoadStatsKpi(List<String> recordTypeUuids) {
    return replicaLoadEventDao.getReplicaLoadStatsKpi(recordTypeUuids);
  }

  @Override
  @Transactional(readOnly = true)
  public Long getLatestFailedDesignerSaveReplicaLoadEventId(String recordTypeUuid, String designerUuid) {
    return replicaLoadEventDao.getLatestFailedDesignerSaveReplicaLoadEventId(recordTypeUuid, designerUuid);
  }

  @Override
  @Transactional(readOnly = true)
  public Long getManualReplicaLoadEventStartedAfterTimeStamp(String recordTypeUuid, String initiatorUuid,
      Long timestamp) {
    return replicaLoadEventDao.getManualReplicaLoadEventStartedAfterTimeStamp(recordTypeUuid, initiatorUuid, timestamp);
  }

  /** The latest event (highest id) of each trigger that has one. */
  @Override
  @Transactional(readOnly = true)
  public Map<String, ReplicaLoadEvent> getLoadEventForTriggers(Set<String> triggerUuids) {
    if (triggerUuids.isEmpty()) {
      return new HashMap<>();
    }
    // When two events share a trigger name, the merge keeps the one LATEST_FIRST puts first, which
    // is the higher id: for ids 4 and 11 under one trigger, 11 is kept, and on equal ids the event
    // found earlier stays. An empty set returns a new mutable map without a query.
    return replicaLoadEventDao.getEventsByReplicaLoadTriggerNames(triggerUuids).stream()
        .collect(Collectors.toMap(ReplicaLoadEvent::getTriggerName, Function.identity(),
            (a, b) -> LATEST_FIRST.compare(a, b) <= 0 ? a : b));
  }

  /** The code and arguments of the first error written for a failed event. */
  @Override
  @Transactional(readOnly = true)
  public Optional<ErrorCodeWithArgs> getFailedLoadEventErrorCode(ReplicaLoadEvent replicaLoadEvent) {
    // Only events with an id and a status whose enum name begins with FAILED are looked up;
    // anything else, null included, gives empty without a query.
    if (replicaLoadEvent == null || replicaLoadEvent.getId() == null || replicaLoadEvent.getStatus() == null
        || !replicaLoadEvent.getStatus().name().startsWith("FAILED")) {
      return Optional.empty();
    }
    // A page of one from offset zero fetches just the first error in the DAO's order.
    List<ReplicaLoadError> errors = replicaLoadErrorDao.getErrorsForLoadEventId(replicaLoadEvent.getId(),
        new PagingInfo(0, 1));
    if (errors.isEmpty() || errors.get(0).getErrorCode() == null) {
      return Optional.empty();
    }
    ReplicaLoadError error = errors.get(0);
    ErrorCode errorCode;
    try {
      // A stored code that names no ErrorCode constant makes valueOf throw
      // IllegalArgumentException, which is treated as having no code rather than passed on.
      errorCode = ErrorCode.valueOf(error.getErrorCode());
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
    // Null parameters become an empty array, so the arguments are never null.
    Object[] args = error.getErrorMsgParams() == null ? new Object[0] : error.getErrorMsgParams();
    return Optional.of(new StoredErrorCode(errorCode, args));
  }

  @Override
  @Transactional(readOnly = true)
  public List<ReplicaLoadEvent> getEventsByRecordTypeAndEndTime(List<String> recordTypeUuids, long endTimeAtOrAfter) {
    return replicaLoadEventDao.getEventsByRecordTypeAndEndTime(recordTypeUuids, endTimeAtOrAfter);
  }

  @Override
  @Transactional(readOnly = true)
  public DataSubset<ReplicaLoadEvent, Long> getReplicaLoadEventHistory(String recordTypeUuid, PagingInfo pagingInfo) {
    List<ReplicaLoadEvent> events = replicaLoadEventDao.getReplicaLoadEventHistory(recordTypeUuid, pagingInfo);
    // The total counts every event of the record type, not just the page, and is narrowed to int
    // for DataSubset; the ids follow the page's own order.
    long total = replicaLoadEventDao.getCountByRecordTypeUuid(recordTypeUuid);
    return new DataSubset<>(pagingInfo, (int) total, events,
        events.stream().map(ReplicaLoadEvent::getId).collect(Collectors.toList()));
  }

  @Override
  @Transactional
  public Long create(ReplicaLoadEvent task) {
    return replicaLoadEventDao.create(task);
  }

  @Override
  @Transactional
  public void update(ReplicaLoadEvent task) {
    replicaLoadEventDao.update(task);
  }

  @Override
  @Transactional
  public void delete(Long id) {
    replicaLoadEventDao.delete(id);
  }

  @Override
  @Transactional
  public void deleteAll() {
    replicaLoadEventDao.deleteAll();
  }

  /**
   * Ends as failed, now, the running events that started on or before the earlier of the two
   * cutoffs. A stored running event does not tell whether it got going, so an event is only taken
   * as lost once even the cutoff for completing has passed. Returns the uuids of their record
   * types.
   */
  @Override
  @Transactional
  public List<String> markLongRunningAsFailed(long failToStartEpochMs, long failToCompleteEpochMs) {
    // For failToStart 5000 and failToComplete 3000 the cutoff is 3000, and every event failed here
    // gets the same end time, the current clock reading.
    return markLongPendingAsFailed(Math.min(failToStartEpochMs, failToCompleteEpochMs), System.currentTimeMillis());
  }

  @Override
  @Transactional
  public List<String> markLongPendingAsFailed(long startedOnOrBeforeTimestamp, long endTimeMs) {
    // When the update changes no rows, the record type lookup is skipped. Otherwise the events are
    // found again by the end time the update wrote, and distinct drops a record type uuid that
    // repeats when several of its events were failed. Called from markLongRunningAsFailed, it runs
    // inside that call's transaction.
    if (replicaLoadEventDao.markLongPendingAsFailed(startedOnOrBeforeTimestamp, endTimeMs) == 0) {
      return List.of();
    }
    return replicaLoadEventDao.getRecordTypeUuidByEndTime(endTimeMs).stream().distinct().collect(Collectors.toList());
  }

  /**
   * Holds a decoded error code and its arguments; getArguments hands out a copy, so callers cannot
   * change the stored array.
   */
  private static final class StoredErrorCode implements ErrorCodeWithArgs {
    private final ErrorCode errorCode;
    private final Object[] arguments;

    StoredErrorCode(ErrorCode errorCode, Object[] arguments) {
      this.errorCode = errorCode;
      this.arguments = arguments;
    }

    @Override
    public ErrorCode getErrorCode() {
      return errorCode;
    }

    @Override
    public Object[] getArguments() {
      return arguments.clone();
    }
  }
}
