/*
 * Stores sync statistics for replicated record types by passing each operation to the DAO inside a
 * Spring transaction. Stats are created from a record type's id and UUID. They are later read or
 * deleted by record type UUID or updated as a whole object. The bulk deletes clear either every
 * row or only the non-system ones.
 */
package com.torneno.record.service;

import com.torneno.record.data.domain.SyncStats;
import com.torneno.record.domain.RecordTypeSyncStats;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.persistence.RecordTypeSyncStatsDao;

import org.springframework.transaction.annotation.Transactional;

public class RecordTypeSyncStatsServiceImpl implements SyncStatsService {

  private final RecordTypeSyncStatsDao recordTypeSyncStatsDao;

  public RecordTypeSyncStatsServiceImpl(RecordTypeSyncStatsDao recordTypeSyncStatsDao) {
    this.recordTypeSyncStatsDao = recordTypeSyncStatsDao;
  }

  @Transactional
  @Override
  public void createSyncStats(SupportsReadOnlyReplicatedRecordType recordType) {
    // The stats row is built from both the numeric id and the UUID, so the UUID-based reads and
    // deletes below can find it later.
    SyncStats syncStats = new RecordTypeSyncStats(recordType.getId(), recordType.getUuid());
    recordTypeSyncStatsDao.create(syncStats);
  }

  @Transactional
  @Override
  public void deleteSyncStats(String recordTypeUuid) {
    recordTypeSyncStatsDao.deleteByRecordTypeUuid(recordTypeUuid);
  }

  @Transactional
  @Override
  public void deleteAll() {
    recordTypeSyncStatsDao.deleteAll();
  }

  @Transactional
  @Override
  public void deleteAllNonSystem() {
    recordTypeSyncStatsDao.deleteAllNonSystem();
  }

  @Transactional
  @Override
  public void updateSyncStats(SyncStats syncStats) {
    recordTypeSyncStatsDao.update(syncStats);
  }

  @Transactional
  @Override
  public SyncStats getSyncStats(String recordTypeUuid) {
    // The DAO's result is returned as is, so whatever it gives for an unknown UUID reaches the
    // caller unchanged.
    return recordTypeSyncStatsDao.getByRecordTypeUuid(recordTypeUuid);
  }
}
