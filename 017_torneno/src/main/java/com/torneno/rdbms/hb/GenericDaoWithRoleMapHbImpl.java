package com.torneno.rdbms.hb;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.personalization.GroupService;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.sql.JoinType;

/**
 * Base of the DAOs whose entities carry a role map. The entity maps its role assignments as the
 * collection property {@value #ROLE_MAP_PROPERTY}, whose elements have the properties
 * {@code roleName}, {@code userUuid} and {@code groupId}, and offers {@code getRoleMap()} and
 * {@code setUserRoleName(String)}. Reads "with context" return only the entities on which the
 * current user holds the required role or a higher one; system administrators see all.
 */
public abstract class GenericDaoWithRoleMapHbImpl<T, ID extends Serializable> extends GenericDaoHbImpl<T, ID>
    implements GenericDaoWithRoleMap<T, ID> {
  public static final String ROLE_MAP_PROPERTY = "roleMapRows";

  protected GenericDaoWithRoleMapHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  /** Makes the criteria (rooted at the alias) fetch the role map with the entity. */
  protected void createRoleMapEagerLoadingCriteria(DetachedCriteria criteria, String alias) {
    criteria.setFetchMode(alias + "." + ROLE_MAP_PROPERTY, FetchMode.JOIN);
    criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
  }

  @Override
  public List<T> getAllWithContext() {
    List<T> all = getAll();
    all.forEach(this::setUserRoleName);
    return all;
  }

  @Override
  public List<T> getAllWithContext(Role requiredRole, LinkedHashSet<Role> ascendingRoles, PagingInfo pagingInfo) {
    return getPagedByCriteria(newFilterCriteria(requiredRole, ascendingRoles), pagingInfo, true, newLoadCriteria(), true);
  }

  /** Criteria selecting the entities the current user may see with the required role. */
  public Criteria newFilterCriteria(Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    Criterion filter = newFilterCriterion(SpringSecurityContextHelper.getCurrentSecurityContext(), requiredRole, ascendingRoles);
    if (filter != null) {
      criteria.add(filter);
    }
    return criteria;
  }

  /**
   * The restriction to the entities on which the user or a group of the user holds the required role
   * or one after it in the ascending roles. Null (no restriction) for system administrators.
   */
  protected Criterion newFilterCriterion(SecurityContext secCtx, Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
    if (secCtx != null && secCtx.isSystemAdministrator()) {
      return Restrictions.sqlRestriction("1=1");
    }
    List<String> roleNames = new ArrayList<>();
    boolean reached = requiredRole == null;
    for (Role role : ascendingRoles) {
      reached |= role.equals(requiredRole);
      if (reached) {
        roleNames.add(role.getName());
      }
    }
    if (roleNames.isEmpty() || secCtx == null || secCtx.getUserUuid() == null) {
      return Restrictions.sqlRestriction("1=0");
    }
    Set<Long> groupIds = ApplicationContextHolder.getBean(GroupService.class).getGroupIdsForUser(secCtx.getUserUuid());
    DetachedCriteria withRole = DetachedCriteria.forEntityName(getEntityName(), "rme")
        .createAlias("rme." + ROLE_MAP_PROPERTY, "rm", JoinType.INNER_JOIN)
        .add(Restrictions.in("rm.roleName", roleNames))
        .add(Restrictions.or(Restrictions.eq("rm.userUuid", secCtx.getUserUuid()),
            groupIds.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in("rm.groupId", groupIds)))
        .setProjection(Projections.id());
    return Subqueries.propertyIn(ID_PROPERTY, withRole);
  }

  /** Criteria loading entities with their role maps. */
  protected Criteria newLoadCriteria() {
    return getSession().createCriteria(getEntityName()).setFetchMode(ROLE_MAP_PROPERTY, FetchMode.JOIN)
        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
  }

  /**
   * Selects the ids of one page with the filter criteria, then loads those entities with the load
   * criteria, in the page's order. Sorting ignores case when asked; with setRoleName each entity
   * gets the current user's role name.
   */
  @SuppressWarnings("unchecked")
  protected List<T> getPagedByCriteria(Criteria filterCriteria, PagingInfo pagingInfo, boolean ignoreCase,
      Criteria loadCriteria, boolean setRoleName) {
    filterCriteria.setProjection(Projections.id());
    addPagingInfo(filterCriteria, pagingInfo, ignoreCase, false);
    List<Object> ids = filterCriteria.list();
    if (ids.isEmpty()) {
      return new ArrayList<>();
    }
    List<T> loaded = loadCriteria.add(Property.forName(ID_PROPERTY).in(ids)).list();
    Map<Object, T> byId = new HashMap<>();
    for (T t : loaded) {
      byId.put(getSession().getIdentifier(t), t);
    }
    List<T> result = new ArrayList<>(ids.size());
    for (Object id : ids) {
      T t = byId.get(id);
      if (t != null) {
        if (setRoleName) {
          setUserRoleName(t);
        }
        result.add(t);
      }
    }
    return result;
  }

  /** Counts the entities per value of a string property, in descending order of count. */
  @SuppressWarnings("unchecked")
  protected LinkedHashMap<String, Long> getCountsGroupedByStringProperty(String property) {
    List<Object[]> rows = getSession().createCriteria(getEntityName())
        .setProjection(Projections.projectionList().add(Projections.groupProperty(property)).add(Projections.rowCount(), "cnt"))
        .addOrder(org.hibernate.criterion.Order.desc("cnt")).list();
    LinkedHashMap<String, Long> result = new LinkedHashMap<>();
    for (Object[] row : rows) {
      result.put(String.valueOf(row[0]), ((Number) row[1]).longValue());
    }
    return result;
  }

  /** Sets on the entity the name of the highest role that the current user holds in its role map. */
  protected void setUserRoleName(T entity) {
    SecurityContext ctx = SpringSecurityContextHelper.getCurrentSecurityContext();
    RoleMap roleMap = (RoleMap) invoke(entity, "getRoleMap");
    String roleName = null;
    if (roleMap != null && ctx != null && ctx.getUserUuid() != null) {
      for (RoleMapEntry entry : roleMap.getEntries()) {
        if (entry.getUserUuids().contains(ctx.getUserUuid())) {
          roleName = entry.getRole().getName();
        }
      }
    }
    invoke(entity, "setUserRoleName", roleName);
    setPublic(entity);
  }

  /** Hook to set whether the entity is visible to everyone; nothing by default. */
  protected void setPublic(T entity) {
  }

  private static Object invoke(Object target, String name, Object... args) {
    try {
      for (Method m : target.getClass().getMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          return m.invoke(target, args);
        }
      }
      throw new IllegalStateException(target.getClass().getName() + " has no method " + name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
