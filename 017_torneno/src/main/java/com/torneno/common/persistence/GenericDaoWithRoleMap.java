package com.torneno.common.persistence;

import com.torneno.security.acl.Role;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A DAO for entities secured by a role map: reads can be limited to the entities on which the
 * current user holds a role.
 */
public interface GenericDaoWithRoleMap<T, ID extends Serializable> extends SpringDao<T, ID> {
  /** Every entity, each with the current user's role name set. */
  List<T> getAllWithContext();

  /**
   * The entities on which the current user holds the required role or a higher one (the roles
   * ordered from lowest to highest), one page of them.
   */
  List<T> getAllWithContext(Role requiredRole, LinkedHashSet<Role> ascendingRoles, PagingInfo pagingInfo);
}
