/*
 * Persists ReplicaLoadError entities keyed by Long and queries them per replica load event: a page
 * of errors, their count, and summaries for a collection of event ids returned as a Long-keyed
 * map.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.replicaloaderror.ReplicaLoadError;
import com.torneno.record.replicaloaderror.ReplicaLoadErrorSummary;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The type-level rule names no roles, with allowForSysAdmins set; getAll keeps it, while the three
 * query methods each declare DESIGNER.
 */
@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface ReplicaLoadErrorDao extends SpringDao<ReplicaLoadError, Long> {

  List<ReplicaLoadError> getAll();

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  List<ReplicaLoadError> getErrorsForLoadEventId(Long loadEventId, PagingInfo pagingInfo);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  Long getCountOfErrorsForLoadEventId(Long loadEventId);

  @RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
  Map<Long, ReplicaLoadErrorSummary> getReplicaLoadErrorSummaries(Collection<Long> loadEventIds);

  // create is overridden from SpringDao here to attach a role rule naming DESIGNER and APP_USER.
  @Override
  @RequiresRole(value = {SystemRole.DESIGNER, SystemRole.APP_USER}, allowForSysAdmins = true)
  Long create(ReplicaLoadError replicaLoadError);
}
