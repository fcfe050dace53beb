/*
 * Finds and deletes SyncStats rows by record type uuid through the Hibernate session, and can
 * delete every row except those of the known system record types. A lookup goes through
 * getUniqueResultByProperty on the uuid, so a delete by uuid first reads the row and then deletes
 * the entity.
 */
package com.torneno.record.persistence.jpa;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.record.KnownRecordType;
import com.torneno.record.data.domain.SyncStats;
import com.torneno.record.domain.RecordTypeSyncStats;
import com.torneno.record.persistence.RecordTypeSyncStatsDao;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Restrictions;

/** The sync stats of record types, one row per record type, stored through Hibernate. */
public class RecordTypeSyncStatsDaoJpa extends GenericDaoHbImpl<SyncStats, Long> implements RecordTypeSyncStatsDao {
  private static final String PROP_RECORD_TYPE_UUID = "recordTypeUuid";
  /**
   * Built once from KnownRecordType, so deleteAllNonSystem keeps the stats of every known record
   * type.
   */
  private static final Set<String> SYSTEM_RECORD_TYPE_UUIDS = Arrays.stream(KnownRecordType.values())
      .map(KnownRecordType::getUuid)
      .collect(Collectors.toSet());

  public RecordTypeSyncStatsDaoJpa(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public SyncStats getByRecordTypeUuid(String recordTypeUuid) {
    // A null uuid gives null without running a query.
    return recordTypeUuid == null ? null : getUniqueResultByProperty(PROP_RECORD_TYPE_UUID, recordTypeUuid);
  }

  @Override
  public void deleteByRecordTypeUuid(String recordTypeUuid) {
    // Deleting with a null uuid, or a uuid that has no stats, does nothing.
    SyncStats syncStats = getByRecordTypeUuid(recordTypeUuid);
    if (syncStats != null) {
      getSession().delete(syncStats);
    }
  }

  @Override
  public void deleteAllNonSystem() {
    // Loads every row whose uuid is not a system uuid and deletes each one through the session,
    // one entity at a time.
    getSession().createCriteria(getEntityName())
        .add(Restrictions.not(Restrictions.in(PROP_RECORD_TYPE_UUID, SYSTEM_RECORD_TYPE_UUIDS)))
        .list()
        .forEach(getSession()::delete);
    // The flush sends the deletes to the database now instead of at the session's next flush.
    getSession().flush();
  }

  @Override
  public Class<RecordTypeSyncStats> getEntityClass() {
    // Queries run against RecordTypeSyncStats, the class returned here as the entity.
    return RecordTypeSyncStats.class;
  }
}
