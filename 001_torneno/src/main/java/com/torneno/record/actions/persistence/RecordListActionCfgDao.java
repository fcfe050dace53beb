/*
 * Declares a data-access interface over ReadOnlyRecordAction entities with Long keys, guarded by
 * role annotations on the type and on getAll.
 */
package com.torneno.record.actions.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

/**
 * The type-level annotation names no roles, leaving only its system administrator allowance.
 */
@AuthzTargetInterface
@RequiresRole(value = {}, allowForSysAdmins = true)
public interface RecordListActionCfgDao extends SpringDao<ReadOnlyRecordAction, Long> {

  // getAll is open to designers, quick app creators and app users as well as system
  // administrators.
  @RequiresRole(value = { SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR, SystemRole.APP_USER }, allowForSysAdmins = true)
  List<ReadOnlyRecordAction> getAll();
}
