package com.torneno.record.persistence.jpa;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.persistence.ReplicaLoadEventDao;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventImpl;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.ReplicaLoadStatsKpi;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;

public class ReplicaLoadEventDaoJpa extends GenericDaoHbImpl<ReplicaLoadEvent, Long> implements ReplicaLoadEventDao {
  
  /**
   * Fraction of the configured max records above which a completed sync counts as a warning.
   */
  static final double HIGH_ROWS_THRESHOLD_PERCENTAGE = 0.9;
  
  private SyncConfig syncConfig;
  
  public ReplicaLoadEventDaoJpa(DaoContext daoContext, SyncConfig syncConfig) {
    super(daoContext);
    this.syncConfig = syncConfig;
  }
  
  public ReplicaLoadEventDaoJpa(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public List<ReplicaLoadEvent> getAll() {
    return super.getAll();
  }

  public List<ReplicaLoadEvent> getLatestEventsForRecordTypeUuids(List<String> recordTypeUuids) {
    // No status filter and no paging: one latest non-aborted event per record type.
    return getLatestEventsForRecordTypeUuids(recordTypeUuids, null, null);
  }

  /**
   * Returns the event with the highest id for each of the given record type uuids.
   *
   * First the max id per record type uuid is looked up with a group by query, then the events
   * matching any of those (record type uuid, id) pairs are loaded.
   *
   * A query which would do the first step would look like (in SQL):
   *   SELECT RECORD_TYPE_UUID, MAX(ID) AS MAX_ID
   *   FROM RLE WHERE RECORD_TYPE_UUID IN :recordTypeUUIDs GROUP BY RECORD_TYPE_UUID
   */
  public List<ReplicaLoadEvent> getLatestEventsForRecordTypeUuids(List<String> recordTypeUuids, PagingInfo pagingInfo,
      ReplicaLoadEventStatus replicaLoadEventStatus) {
    // Protect against not having any recordTypeUuids: this will return an empty immutable list
    if (recordTypeUuids.isEmpty()) {
      return ImmutableList.of();
    }

    // Steps will be:
    //   1. First, let's get the max id for each record type uuid after filtering by status and exclude aborted events
    //   2. Then we will do another query where any of the "OR" the [(recordTypeUuid AND id)]
    //   3. Then finally add any paging info to this final query, without doing another "count" query

    // 1. Get max ID events, optionally filter by status and exclude aborted ones
    List<ReplicaLoadEvent> maxIdEvents = getMaxIdEventsOptionallyFilterByStatus(recordTypeUuids, replicaLoadEventStatus);
    // Empty when every event for the given types is aborted or none has the requested status.
    if (maxIdEvents.isEmpty()) {
      return  ImmutableList.of();
    }

    // 2. for each maxIdEvents, add the filter
    Criterion uuidIdFilters = getUuidIdFiltersCriterion(maxIdEvents);
    Criteria latestLoadEventCriteria = getSession().createCriteria(getEntityName()).add(uuidIdFilters);

    // 3. paging
    if (pagingInfo != null) {
      addPagingInfo(latestLoadEventCriteria, pagingInfo, false, false);
    }

    return latestLoadEventCriteria.list();
  }

  /**
   * Only events whose end time equals endTimeMs exactly are returned.
   */
  public List<ReplicaLoadEvent> getEventsByRecordTypeAndEndTime(List<String> recordTypeUuids, long endTimeMs) {
    // Protect against not having any recordTypeUuids: this will return an empty immutable list
    if (recordTypeUuids.isEmpty()) {
      return ImmutableList.of();
    }

    Criterion uuidEndTimeFilters = getUuidEndTimeFiltersCriterion(recordTypeUuids, endTimeMs);
    Criteria endEventCriterion = getSession().createCriteria(getEntityName()).add(uuidEndTimeFilters);

    return endEventCriterion.list();
  }

  /**
   * Uses "or" duplication, "and" nesting to construct the filter for UUID and Id.
   *    (RTUUID = A AND ID = x) OR (RTUUID = B AND ID = y) OR (RTUUID = C AND ID = z) ...
   */
  private Criterion getUuidIdFiltersCriterion(List<ReplicaLoadEvent> maxIdEvents) {
    // The list must not be empty, or get(0) throws; callers return early on empty input. The OR
    // nests one level deeper per event.
    Criterion uuidIdFilters = createUuidIdAndFilter(maxIdEvents.get(0));
    for (int i=1;i<maxIdEvents.size();i++) {
      uuidIdFilters = Restrictions.or(uuidIdFilters, createUuidIdAndFilter(maxIdEvents.get(i)));
    }
    return uuidIdFilters;
  }

  private List<ReplicaLoadEvent> getMaxIdEventsOptionallyFilterByStatus(List<String> recordTypeUuids,
      ReplicaLoadEventStatus replicaLoadEventStatus) {

    Criteria criteria = getSession().createCriteria(getEntityName()).add(Restrictions.in("recordTypeUuid", recordTypeUuids));

    if (replicaLoadEventStatus != null) {
      criteria.add(Restrictions.eq("statusByte", replicaLoadEventStatus.getCode()));
    }

    // Aborted events are excluded before taking the max, so an aborted event never hides an
    // earlier one. Any status filter is also applied before the max: this yields the newest event
    // with that status, not the newest event checked for that status. The beans carry only
    // recordTypeUuid and id.
    return criteria.add(getNotAbortedStatusFilter())
        .setProjection(
            Projections.projectionList().add(Projections.groupProperty("recordTypeUuid"), "recordTypeUuid")
                .add(Projections.max("id"), "id")).setResultTransformer(Transformers.aliasToBean(
                ReplicaLoadEventImpl.class)).list();
  }
  private Criterion createUuidIdAndFilter(ReplicaLoadEvent replicaLoadEvent) {
    return Restrictions.and(Restrictions.eq("recordTypeUuid", replicaLoadEvent.getRecordTypeUuid()),
        Restrictions.eq("id", replicaLoadEvent.getId()));

  }

  /**
   * Uses "or" duplication, "and" nesting to construct the filter for UUID and end time.
   *    (RTUUID = A AND END_TIME_MS = x) OR (RTUUID = B AND END_TIME_MS = x) OR (RTUUID = C AND END_TIME_MS = x) ...
   */
  private Criterion getUuidEndTimeFiltersCriterion(List<String> recordTypeUuids, long endTimeMs) {
    // The list must not be empty, or get(0) throws. Every record type is matched against the same
    // end time.
    Criterion uuidEndTimeFilters = createUuidAndEndTimeFilter(recordTypeUuids.get(0), endTimeMs);
    for (int i=1;i<recordTypeUuids.size();i++) {
      uuidEndTimeFilters = Restrictions.or(uuidEndTimeFilters, createUuidAndEndTimeFilter(recordTypeUuids.get(i), endTimeMs));
    }
    return uuidEndTimeFilters;
  }

  private Criterion createUuidAndEndTimeFilter(String recordTypeUuid, Long endTimeMs) {
    return Restrictions.and(Restrictions.eq("recordTypeUuid", recordTypeUuid),
        Restrictions.eq("endTimeMs", endTimeMs));
  }

  public ReplicaLoadStatsKpi getReplicaLoadStatsKpi(List<String> recordTypeUuids) {
    ReplicaLoadStatsKpi replicaLoadStatsKpi = new ReplicaLoadStatsKpi();

    // Protect against not having any recordTypeUuids: this will return empty stats
    if (recordTypeUuids.isEmpty()) {
      return replicaLoadStatsKpi;
    }

    // Steps will be:
    //   1. First, let's get the max id for each record type uuid and exclude aborted events
    //   2. For each stats event type grab its counts and add to the replicaLoadStatsKpi

    // 1. Get max ID events
    List<ReplicaLoadEvent> maxIdEvents = getMaxIdEventsOptionallyFilterByStatus(recordTypeUuids, null);
    if (maxIdEvents.isEmpty()) {
      return replicaLoadStatsKpi;
    }

    // 2. For each stats event type grab its counts and add to the replicaLoadStatsKpi
    Criterion uuidStartTimeFilters = getUuidIdFiltersCriterion(maxIdEvents);
    Criteria failedCriteria = getSession().createCriteria(getEntityName()).add(uuidStartTimeFilters)
        .add(Restrictions.eq("statusByte", ReplicaLoadEventStatus.FAILED.getCode()));
    replicaLoadStatsKpi.setFailedSyncs(getCountByCriteria(failedCriteria));

    Criteria completedCriteria = getSession().createCriteria(getEntityName()).add(uuidStartTimeFilters)
        .add(Restrictions.eq("statusByte", ReplicaLoadEventStatus.COMPLETED.getCode()));
    long allCompleted = getCountByCriteria(completedCriteria);
    // Order matters: allCompleted must be counted before this restriction is added to the same
    // Criteria, because it narrows completedCriteria in place. The threshold is truncated to an
    // int: with a max of 100000 records it is 90000, and only events with rowsSynced above 90000
    // count as warnings. This needs syncConfig, which the DaoContext-only constructor leaves null.
    completedCriteria.add(Restrictions.gt("rowsSynced", (int) (HIGH_ROWS_THRESHOLD_PERCENTAGE * syncConfig.getMaxNumberOfRecords())));
    replicaLoadStatsKpi.setWarningSyncs(getCountByCriteria(completedCriteria));
    // Warnings are taken out of the completed count, so completed, warning and failed do not
    // overlap.
    replicaLoadStatsKpi.setCompletedSyncs(allCompleted - replicaLoadStatsKpi.getWarningSyncs());
    // The total counts every latest event whatever its status, so it can exceed failed + warning +
    // completed when latest events are running or cancelling.
    replicaLoadStatsKpi.setTotal(getCountByCriteria(
        getSession().createCriteria(getEntityName()).add(uuidStartTimeFilters)));

    return replicaLoadStatsKpi;
  }

  /**
   * Newest by start time, not by id; setMaxResults(1) keeps uniqueResult from throwing when
   * several match. Returns null if none match.
   */
  public Long getLatestFailedDesignerSaveReplicaLoadEventId(String recordTypeUuid, String initiatorUuid) {
    return (Long)getSession().createCriteria(getEntityName())
        .add(Restrictions.eq("recordTypeUuid", recordTypeUuid))
        .add(Restrictions.eq("initiatorUuid", initiatorUuid))
        .add(Restrictions.eq("statusByte", ReplicaLoadEventStatus.FAILED.getCode()))
        .add(Restrictions.eq("causeByte", ReplicaLoadCause.DESIGNER_SAVE.getCode()))
        .addOrder(Order.desc("startTimeMs"))
        .setProjection(Projections.property("id"))
        .setMaxResults(1).uniqueResult();
  }

  public Long getManualReplicaLoadEventStartedAfterTimeStamp(String recordTypeUuid, String initiatorUuid,
      Long startedAfterTimestamp) {
    // No ordering and no status filter: returns the id of any manual event started strictly after
    // the timestamp, or null.
    return (Long)getSession().createCriteria(getEntityName())
        .add(Restrictions.eq("recordTypeUuid", recordTypeUuid))
        .add(Restrictions.eq("initiatorUuid", initiatorUuid))
        .add(Restrictions.gt("startTimeMs", startedAfterTimestamp))
        .add(Restrictions.eq("causeByte", ReplicaLoadCause.MANUAL_REQUEST.getCode()))
        .setProjection(Projections.property("id"))
        .setMaxResults(1).uniqueResult();
  }

  public List<ReplicaLoadEvent> getReplicaLoadEventHistory(String recordTypeUuid, PagingInfo pagingInfo) {
    DetachedCriteria criteria = getReplicaLoadEventHistoryCriteria(recordTypeUuid);

    return getListByCriteriaAndPagingInfo(criteria, pagingInfo, false, false);
  }

  public Long getCountByRecordTypeUuid(String recordTypeUuid) {
    DetachedCriteria criteria = getReplicaLoadEventHistoryCriteria(recordTypeUuid);

    return getCountByCriteria(criteria);
  }

  /**
   * Only events started strictly after the timestamp and still running are returned.
   */
  public List<Long> getRunning(Set<Long> ids, long startedAfterTimestamp) {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(this.getEntityName());

    criteria.add(
        Restrictions.and(
            Restrictions.in("id", ids),
            Restrictions.and(
                Restrictions.eq("statusByte", ReplicaLoadEventStatus.RUNNING.getCode()),
                Restrictions.gt("startTimeMs", startedAfterTimestamp)
            )
        )
    );

    // Only return the ids
    criteria.setProjection(Property.forName("id"));

    return criteria.getExecutableCriteria(this.getSession()).list();
  }

  /**
   * Marks running and cancelling events that started too long ago as failed.
   * @param startedOnOrBeforeTimestamp - events started on or before this timestamp will be marked as failed
   * @param endTimeMs - time to set for ending timestamps
   * @return the number of events marked as failed
   */
  @SuppressFBWarnings(value="SQL_INJECTION_HIBERNATE", justification = "false positive")
  public int markLongPendingAsFailed(long startedOnOrBeforeTimestamp, long endTimeMs) {
    // Only the entity and property names are formatted into the string; every value is bound as a
    // parameter. The start-time bound is inclusive, and events that are attempting to cancel are
    // failed too.
    String query = String.format(
        "update %s set %s = :failedStatusCode, %s = :endTimeMs, %s = :totalSyncedRows, %s = :rowsSynced, %s = :totalSourceRows " +
            "where (%s = :runningStatusCode OR %s = :cancelAttemptStatusCode) AND %s <= :startedOnOrBeforeTimestamp",

        this.getEntityName(),
        "statusByte",
        "endTimeMs",
        "totalSyncedRows",
        "rowsSynced",
        "totalSourceRows",

        "statusByte",
        "statusByte",
        "startTimeMs"
    );

    return getSession().createQuery(query)
        .setParameter("runningStatusCode", ReplicaLoadEventStatus.RUNNING.getCode())
        .setParameter("cancelAttemptStatusCode", ReplicaLoadEventStatus.ATTEMPTING_TO_CANCEL.getCode())
        .setParameter("failedStatusCode", ReplicaLoadEventStatus.FAILED.getCode())

        .setParameter("startedOnOrBeforeTimestamp", startedOnOrBeforeTimestamp)
        .setParameter("endTimeMs", endTimeMs)

        // Row totals are cleared
        .setParameter("rowsSynced", null)
        .setParameter("totalSyncedRows", null)
        .setParameter("totalSourceRows", null)

        .executeUpdate();
  }

  /**
   * Exact match on end time; a record type appears once per matching event, so it can repeat.
   */
  public List<String> getRecordTypeUuidByEndTime(long endTimeMs) {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(this.getEntityName());
    criteria.add(Restrictions.eq("endTimeMs", endTimeMs))
            .setProjection(Property.forName("recordTypeUuid"));
    return criteria.getExecutableCriteria(this.getSession()).list();
  }

  /**
   * Returns null when no event for the record type has a record index event.
   */
  public ReplicaLoadEvent getLatestReplicaLoadEventWithRecordIndexEvent(String recordTypeUuid) {
    return (ReplicaLoadEvent)getSession().createCriteria(getEntityName())
        .add(Restrictions.eq("recordTypeUuid", recordTypeUuid))
        .add(Restrictions.isNotNull("recordIndexEvent"))
        .addOrder(Order.desc("startTimeMs"))
        .setMaxResults(1)
        .uniqueResult();
  }

  public List<ReplicaLoadEvent> getEventsByReplicaLoadTriggerNames(Set<String> quartzTriggerNames) {
    // Returns early so no query runs with an empty IN list.
    if (quartzTriggerNames.isEmpty()) {
      return ImmutableList.of();
    }
    return getSession().createCriteria(getEntityName())
        .add(Restrictions.in("triggerName", quartzTriggerNames)).list();
  }

  /**
   * List and count share this filter, so paged history and its count agree; aborted events are
   * left out of both.
   */
  private DetachedCriteria getReplicaLoadEventHistoryCriteria(String recordTypeUuid) {
    DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());

    criteria.add(Restrictions.eq("recordTypeUuid", recordTypeUuid));

    criteria.add(getNotAbortedStatusFilter());

    return criteria;
  }

  private Criterion getNotAbortedStatusFilter() {
    return Restrictions.not(Restrictions.eq("statusByte", ReplicaLoadEventStatus.ABORTED.getCode()));
  }

  public Class<? extends ReplicaLoadEvent> getEntityClass() {
    return ReplicaLoadEventImpl.class;
  }
}
