/*
 * Declares queries over user filter configurations that return raw rows rather than typed objects.
 */
package com.torneno.record.persistence;

import com.torneno.common.persistence.SpringDao;
import com.torneno.record.domain.ReadOnlyFieldCfg;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.ProjectionList;

@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
@AuthzTargetInterface
public interface RecordUserFilterDao extends SpringDao<ReadOnlyFieldCfg, Long> {
  List<Object[]> getUserFiltersWithRelatedRecordField();
  /**
   * Runs a Hibernate criteria projection: columnList picks the columns of each row and filter
   * restricts which rows come back.
   */
  List<Object[]> getColumns(ProjectionList columnList, Criterion filter);
}
