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
  void deleteFullSyncJob(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  void deleteIncrementalSyncJob(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  /**
   * Checks for the existence of a schedule, then creates, updates or deletes as necessary.
   *
   * @throws ScheduleManagerException if sync operation fails
   */
  void updateRecurringFullSyncJob(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  void updateRecurringIncrementalSyncJob(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  String scheduleOneTimeTrigger(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadCause loadCause, Date fireTime, Integer maxRetryCount) throws ScheduleManagerException;

  void scheduleRecoveryTrigger(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  /**
   * A failed lookup throws instead of returning false.
   */
  boolean doesFullSyncScheduleExist(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  boolean doesIncrementalSyncScheduleExist(SupportsReadOnlyReplicatedRecordType recordType) throws ScheduleManagerException;

  void cancelPendingRetriesAndRecoveries(String jobKeyName, String jobKeyGroup, String currentTriggerName) throws ScheduleManagerException;
}
