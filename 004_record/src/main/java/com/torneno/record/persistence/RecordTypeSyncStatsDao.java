/*
 * Stores SyncStats entities keyed by Long and lets callers fetch or delete them by record type
 * UUID, or delete the stats of every non-system record type.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.data.domain.SyncStats;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

/**
 * Unlike the other DAOs here, the type-level rule names the DESIGNER and APP_USER roles, with
 * allowForSysAdmins set.
 */
@AuthzTargetInterface
@RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
public interface RecordTypeSyncStatsDao extends SpringDao<SyncStats, Long> {
  SyncStats getByRecordTypeUuid(String recordTypeUuid);
  void deleteByRecordTypeUuid(String recordTypeUuid);
  // Removes only the stats of non-system record types.
  void deleteAllNonSystem();
}
