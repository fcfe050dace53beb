/*
 * Persists ReplicaLoadEvent entities keyed by Long and answers queries about load events for
 * record types: latest events, history pages, KPIs, counts, lookups by trigger name or end time,
 * and finding running or long-pending events.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.ReplicaLoadEventStatus;
import com.torneno.record.replicaloadevent.ReplicaLoadStatsKpi;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.List;
import java.util.Set;

/**
 * The type-level rule names no roles, with allowForSysAdmins set; unannotated methods such as
 * getAll, getRunning and markLongPendingAsFailed keep it.
 */
@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface ReplicaLoadEventDao extends SpringDao<ReplicaLoadEvent, Long> {

  List<ReplicaLoadEvent> getAll();

  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
  List<ReplicaLoadEvent> getLatestEventsForRecordTypeUuids(List<String> recordTypeUuids);

  // Overload narrowing the latest-events query with paging and a status filter.
  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
  List<ReplicaLoadEvent> getLatestEventsForRecordTypeUuids(List<String> recordTypeUuids, PagingInfo pagingInfo, ReplicaLoadEventStatus status);

  List<ReplicaLoadEvent> getEventsByRecordTypeAndEndTime(List<String> recordTypeUuid, long endTime);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  ReplicaLoadStatsKpi getReplicaLoadStatsKpi(List<String> recordTypeUuids);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  List<ReplicaLoadEvent> getReplicaLoadEventHistory(String recordTypeUuid, PagingInfo pagingInfo);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  Long getLatestFailedDesignerSaveReplicaLoadEventId(String recordTypeUuid, String designerClientAssetKey);

  // The longest role list in this DAO: DESIGNER, STUDIO_EDITORS or CONTROL_PANEL_USERS, with
  // allowForSysAdmins set.
  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.STUDIO_EDITORS, SystemRole.CONTROL_PANEL_USERS}, allowForSysAdmins = true)
  Long getManualReplicaLoadEventStartedAfterTimeStamp(String recordTypeUuid, String triggerName, Long createdTimestamp);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  Long getCountByRecordTypeUuid(String recordTypeUuid);

  List<ReplicaLoadEvent> getEventsByReplicaLoadTriggerNames(Set<String> replicaLoadTriggerNames);

  // Returns event ids rather than entities, given terminal event ids and a status-changed cutoff
  // time.
  List<Long> getRunning(Set<Long> terminalEventIds, long statusChangedCutoffTime);

  // Takes the current time alongside the same status-changed cutoff parameter that getRunning
  // uses.
  int markLongPendingAsFailed(long currentTime, long statusChangedCutoffTime);

  List<String> getRecordTypeUuidByEndTime(long endTime);

  ReplicaLoadEvent getLatestReplicaLoadEventWithRecordIndexEvent(String recordTypeUuid);

  // create, createOrUpdate and get are overridden from SpringDao to attach role rules: both writes
  // name DESIGNER and APP_USER, while get names DESIGNER only.
  @Override
  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
  Long create(ReplicaLoadEvent replicaLoadEvent);

  @Override
  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
  ReplicaLoadEvent createOrUpdate(ReplicaLoadEvent replicaLoadEvent);

  @Override
  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  ReplicaLoadEvent get(Long replicaLoadEventId);
}
