package com.torneno.common.service;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.persistence.SpringDao;
import com.torneno.common.query.Query;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.rdbms.hb.GenericDaoWithRoleMapHbImpl;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.base.Function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.hibernate.Criteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the transactional entity services: delegates storage to the DAO and checks the current
 * user's role (held by the user or by a group of the user) on each entity through its role map
 * ({@code getRoleMap()}). Roles are ordered from
 * lowest to highest by {@link #getAllRoles()}; holding a higher role grants the lower ones.
 * System administrators pass every check. Each call runs in a transaction.
 */
@Transactional
public abstract class EntityServiceTxImpl<T, D extends SpringDao<T, ID>, ID extends Serializable>
    implements EntityService<T, ID> {
  private final D dao;
  @Autowired(required = false)
  protected ServiceContextProvider scp = new ServiceContextProvider();

  protected EntityServiceTxImpl(D dao) {
    this.dao = dao;
  }

  protected D getDao() {
    return dao;
  }

  /** The type id of the entities, for logs and references. */
  protected abstract Long getTypeId(T obj);

  /** The role each action requires. */
  protected abstract Role requiredRoleFor(Action action);

  /** The roles, from lowest to highest. */
  protected LinkedHashSet<Role> getAllRoles() {
    return new LinkedHashSet<>();
  }

  @Override
  public T get(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    T item = validateExists(dao.get(id), id);
    ensureSufficientPrivilegesForItem(item, requiredRoleFor(Action.get));
    return item;
  }

  @Override
  public List<T> get(Set<ID> ids) {
    List<T> result = new ArrayList<>();
    Function<T, Boolean> allowed = inRequiredRoleFunction(requiredRoleFor(Action.get));
    for (T item : dao.get(ids)) {
      if (allowed.apply(item)) {
        result.add(item);
      }
    }
    return result;
  }

  @Override
  public ID create(T object) {
    return dao.create(object);
  }

  @Override
  public T update(T object) throws InsufficientPrivilegesException {
    @SuppressWarnings("unchecked")
    ID id = (ID) idOf(object);
    T stored = dao.get(id);
    ensureSufficientPrivilegesForItem(stored == null ? object : stored, requiredRoleFor(Action.update));
    externalize(stored);
    dao.update(object);
    return object;
  }

  @Override
  public void delete(ID id) throws InsufficientPrivilegesException, ObjectNotFoundException {
    T item = validateExists(dao.get(id), id);
    ensureSufficientPrivilegesForItem(item, requiredRoleFor(Action.delete));
    dao.delete(id);
  }

  @Override
  public void setRoleMap(ID id, RoleMap roleMap) throws InsufficientPrivilegesException, ObjectNotFoundException {
    T item = validateExists(dao.get(id), id);
    ensureSufficientPrivilegesForItem(item, requiredRoleFor(Action.setRoleMap));
    try {
      item.getClass().getMethod("setRoleMap", RoleMap.class).invoke(item, roleMap);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(item.getClass().getName() + " has no setRoleMap(RoleMap)", e);
    }
    dao.update(item);
  }

  @Override
  public PropertiesSubset getColumnsByUuid(Set<String> uuids, PagingInfo pagingInfo, List<String> propertyNames) {
    return hbDao().getColumnsByUuid(readableCriteria(), uuids, pagingInfo, propertyNames);
  }

  @Override
  public PropertiesSubset query(Query query) {
    Supplier<Criteria> criteria = readableCriteria();
    return hbDao().query(criteria, criteria, query);
  }

  /**
   * Criteria over the entities that the current user may get: with a role map DAO, those on which
   * the user holds the role for {@link Action#get}.
   */
  @SuppressWarnings("unchecked")
  private Supplier<Criteria> readableCriteria() {
    GenericDaoHbImpl<T, ID> hb = hbDao();
    if (hb instanceof GenericDaoWithRoleMapHbImpl) {
      return () -> ((GenericDaoWithRoleMapHbImpl<T, ID>) hb).newFilterCriteria(requiredRoleFor(Action.get), getAllRoles());
    }
    return () -> hb.getDaoContext().getSession().createCriteria(hb.getEntityName());
  }

  @SuppressWarnings("unchecked")
  private GenericDaoHbImpl<T, ID> hbDao() {
    if (!(dao instanceof GenericDaoHbImpl)) {
      throw new UnsupportedOperationException("Column queries need a Hibernate DAO");
    }
    return (GenericDaoHbImpl<T, ID>) dao;
  }

  /**
   * Detaches a loaded item from the persistence session, so that converting it for callers does
   * not change what is stored.
   */
  protected void externalize(T item) {
    if (item != null && dao instanceof GenericDaoHbImpl) {
      hbDao().evict(item);
    }
  }

  /** The item, or an ObjectNotFoundException for the id when it is null. */
  protected T validateExists(T item, Object id) throws ObjectNotFoundException {
    if (item == null) {
      throw buildObjectNotFoundException(id);
    }
    return item;
  }

  protected ObjectNotFoundException buildObjectNotFoundException(Object id) {
    return new ObjectNotFoundException(id, ErrorCode.GENERIC_ERROR, id);
  }

  protected InsufficientPrivilegesException buildInsufficientPrivilegesException(String username, Object id) {
    return new InsufficientPrivilegesException(username, id, ErrorCode.GENERIC_ERROR, id);
  }

  /** Throws unless the current user holds the required role on the item (or is an administrator). */
  protected void ensureSufficientPrivilegesForItem(T item, Role requiredRole) throws InsufficientPrivilegesException {
    SecurityContext ctx = SpringSecurityContextHelper.getCurrentSecurityContext();
    if (ctx != null && ctx.isSystemAdministrator()) {
      return;
    }
    checkSufficientPrivilegesForItem(item, requiredRole, ctx == null ? null : ctx.getUserUuid());
  }

  protected void checkSufficientPrivilegesForItem(T item, Role requiredRole, String userUuid)
      throws InsufficientPrivilegesException {
    if (!holdsRole(item, requiredRole, userUuid)) {
      throw buildInsufficientPrivilegesException(userUuid, idOf(item));
    }
  }

  /** Tells whether the current user holds the required role (or a higher one) on an item. */
  protected Function<T, Boolean> inRequiredRoleFunction(Role requiredRole) {
    return item -> {
      SecurityContext ctx = SpringSecurityContextHelper.getCurrentSecurityContext();
      return (ctx != null && ctx.isSystemAdministrator())
          || holdsRole(item, requiredRole, ctx == null ? null : ctx.getUserUuid());
    };
  }

  private boolean holdsRole(T item, Role requiredRole, String userUuid) {
    RoleMap roleMap = (RoleMap) call(item, "getRoleMap");
    if (roleMap == null || userUuid == null) {
      return false;
    }
    Set<Role> sufficient = new LinkedHashSet<>();
    boolean reached = false;
    for (Role role : getAllRoles()) {
      reached |= role.equals(requiredRole);
      if (reached) {
        sufficient.add(role);
      }
    }
    sufficient.add(requiredRole);
    Set<Long> groupIds = ServiceLocator.getGroupService(scp.get()).getGroupIdsForUser(userUuid);
    for (RoleMapEntry entry : roleMap.getEntries()) {
      if (sufficient.contains(entry.getRole())
          && (entry.getUserUuids().contains(userUuid) || !Collections.disjoint(entry.getGroupIds(), groupIds))) {
        return true;
      }
    }
    return false;
  }

  private static Object idOf(Object item) {
    return item == null ? null : call(item, "getId");
  }

  private static Object call(Object target, String method) {
    try {
      return target.getClass().getMethod(method).invoke(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(target.getClass().getName() + " has no " + method + "()", e);
    }
  }
}
