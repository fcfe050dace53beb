/*
 * Data-access interface for read-only detail view configurations keyed by Long. The
 * interface-level role rule lists no roles and allows sysadmins, while getAll also names
 * designers, quick app creators and app users.
 */
package com.torneno.record.detailview.persistense;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.domain.ReadOnlyDetailViewCfg;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

@AuthzTargetInterface
@RequiresRole(value={}, allowForSysAdmins=true)
public interface RecordDetailViewCfgDao extends SpringDao<ReadOnlyDetailViewCfg, Long> {
  @RequiresRole(value={SystemRole.DESIGNER, SystemRole.QUICK_APP_CREATOR, SystemRole.APP_USER}, allowForSysAdmins=true)
  List<ReadOnlyDetailViewCfg> getAll();
}
