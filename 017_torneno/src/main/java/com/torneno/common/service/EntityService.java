/*
 * The contract for storing and reading one entity type under role-based access, keyed by a
 * serializable id. It also offers column projections and queries that return property subsets
 * rather than whole entities.
 */
package com.torneno.common.service;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.security.acl.RoleMap;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A service over one kind of role-secured entity: reads and writes check the current user's role.
 */
public interface EntityService<T, ID extends Serializable> {

  /** What a caller does with an entity; each action requires a role. */
  enum Action {
    /**
     * Lower-case constant names; each implementation maps every action to the role it requires.
     */
    create, update, delete, get, getRoleMap, setRoleMap
  }

  /**
   * Throws ObjectNotFoundException for an unknown id and InsufficientPrivilegesException when the
   * role is missing.
   */
  T get(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /** The entities with the given ids that exist and that the current user may see. */
  List<T> get(Set<ID> ids);

  /**
   * No role is checked and no existing item is read; the returned value is the new id.
   */
  ID create(T object);

  T update(T object) throws InsufficientPrivilegesException;

  void delete(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /** Replaces who holds which role on the entity; needs the role for {@link Action#setRoleMap}. */
  void setRoleMap(ID id, RoleMap roleMap) throws InsufficientPrivilegesException, ObjectNotFoundException;

  /**
   * Reads only the named properties of the entities with the given uuids, one page at a time.
   */
  PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames);

  PropertiesSubset query(Query query);
}
