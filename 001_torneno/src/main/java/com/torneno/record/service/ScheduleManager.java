package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Date;

/**
 * Manages Quartz scheduling of data syncs for replicated record types. Every operation reports
 * failures as ScheduleManagerException.
 */
public interface ScheduleManager {

  /**
   * Ensures that any scheduling delegated to the Quartz scheduler for the
   * given object is deleted, if it exists.
   * @throws ScheduleManagerException if delete operation fails
   */
  void deleteJob(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  /**
   * Checks for the existence of a schedule, then creates, updates or deletes as necessary.
   *
   * @throws ScheduleManagerException if sync operation fails
   */
  void syncQuartzTrigger(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  String scheduleOneTimeTrigger(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadCause loadCause, Date fireTime, Integer maxRetryCount) throws ScheduleManagerException;

  /**
   * A failed lookup throws instead of returning false.
   */
  boolean doesScheduleExist(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  void cancelAnyPendingRetries(String sourceExpUuid, String recordTyepExpUuid, String recordSourceSyncGroupUuid) throws ScheduleManagerException;
}
