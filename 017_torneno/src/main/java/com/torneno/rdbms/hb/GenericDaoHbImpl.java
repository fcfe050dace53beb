package com.torneno.rdbms.hb;

import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.persistence.SpringDao;
import com.torneno.common.query.Column;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.Query;
import com.torneno.common.query.Selection;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.internal.CriteriaImpl;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.ResolvableType;

/**
 * Base of the Hibernate DAOs: reads and writes one entity class through the current session of
 * the {@link DaoContext}. Entities are expected to have the properties {@code id} and, for the
 * uuid lookups, {@code uuid}.
 *
 * @param <T> the type the entities are seen as (the entity class or an interface it implements)
 * @param <ID> the identifier type
 */
public abstract class GenericDaoHbImpl<T, ID extends Serializable> implements SpringDao<T, ID> {
  protected static final String ID_PROPERTY = "id";
  protected static final String UUID_PROPERTY = "uuid";

  private final DaoContext daoContext;

  protected GenericDaoHbImpl(DaoContext daoContext) {
    this.daoContext = daoContext;
  }

  /**
   * The mapped entity class; by default the type argument T of the subclass, which subclasses
   * whose T is an interface override.
   */
  @SuppressWarnings("unchecked")
  public Class<? extends T> getEntityClass() {
    Class<?> entityClass = ResolvableType.forClass(getClass()).as(GenericDaoHbImpl.class).getGeneric(0).resolve();
    if (entityClass == null) {
      throw new IllegalStateException(getClass().getName() + " must name its entity class");
    }
    return (Class<? extends T>) entityClass;
  }

  public String getEntityName() {
    return getEntityClass().getName();
  }

  public DaoContext getDaoContext() {
    return daoContext;
  }

  protected Session getSession() {
    return daoContext.getSession();
  }

  protected EntityManager getEntityManager() {
    return getSession();
  }

  /** Detaches the entity from the session, so that later changes to it are not stored. */
  public void evict(T object) {
    Session session = getSession();
    if (session.contains(object)) {
      session.evict(object);
    }
  }

  protected <D> D getDao(Class<D> daoType) {
    return daoContext.getDao(daoType);
  }

  // ---- create, read, update, delete

  @Override
  @SuppressWarnings("unchecked")
  public ID create(T object) {
    // A new entity with a text uuid property that is still empty gets a fresh uuid.
    BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(object);
    if (bean.isWritableProperty(UUID_PROPERTY) && bean.getPropertyType(UUID_PROPERTY) == String.class
        && bean.getPropertyValue(UUID_PROPERTY) == null) {
      bean.setPropertyValue(UUID_PROPERTY, UUID.randomUUID().toString());
    }
    return (ID) getSession().save(object);
  }

  @Override
  public void update(T object) {
    merge(object);
  }

  /** Copies the state of the given object onto the stored entity and returns the stored one. */
  @SuppressWarnings("unchecked")
  protected T merge(T object) {
    return (T) getSession().merge(object);
  }

  @Override
  public T get(ID id) {
    return id == null ? null : getSession().get(getEntityClass(), id);
  }

  @Override
  public List<T> get(Set<ID> ids) {
    return getListByProperty(idProperty(), ids);
  }

  @Override
  public void delete(ID id) {
    T object = get(id);
    if (object != null) {
      getSession().delete(object);
    }
  }

  /** Deletes the entities with the given ids, in one statement (no cascades). */
  public void delete(Set<ID> ids) {
    if (ids == null || ids.isEmpty()) {
      return;
    }
    getSession().createQuery("delete from " + getEntityName() + " where " + idProperty() + " in (:ids)")
        .setParameterList("ids", ids).executeUpdate();
  }

  /** Deletes every entity, in one statement (no cascades). */
  public void deleteAll() {
    getSession().createQuery("delete from " + getEntityName()).executeUpdate();
  }

  /** Saves a new object or copies a stored one's state; returns the stored entity. */
  @SuppressWarnings("unchecked")
  public T createOrUpdate(T object) {
    Object id = getSession().getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(object);
    if (id == null) {
      create(object);
      return object;
    }
    return merge(object);
  }

  /** The number of stored entities. */
  public long count() {
    return getCountByCriteria(getSession().createCriteria(getEntityName()));
  }

  /** The name of the entity's identifier property. */
  protected String idProperty() {
    return getSession().getSessionFactory().getClassMetadata(getEntityName()).getIdentifierPropertyName();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<T> getAll() {
    return getSession().createCriteria(getEntityName()).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
  }

  /** One page of all entities, sorted as the paging info says (by id when it has no sort). */
  @SuppressWarnings("unchecked")
  public List<T> getAll(PagingInfo pagingInfo, boolean ignoreCase) {
    Criteria criteria = getSession().createCriteria(getEntityName());
    addPagingInfo(criteria, pagingInfo, ignoreCase, false);
    if (pagingInfo == null || pagingInfo.getSort().isEmpty()) {
      criteria.addOrder(Order.asc(idProperty()));
    }
    return criteria.list();
  }

  /** Saves the objects, flushing and clearing the session after every batch; returns their ids. */
  public List<ID> createAllWithBatchSize(List<T> objects, int batchSize) {
    return createAll(objects, batchSize, false);
  }

  /**
   * Like {@link #createAllWithBatchSize}, but an object for which {@link
   * #getExistingObjectIdentifier} finds a stored one is not saved again; the stored one's id is
   * returned for it.
   */
  public List<ID> createOrSkipAllWithBatchSize(List<T> objects, int batchSize) {
    return createAll(objects, batchSize, true);
  }

  private List<ID> createAll(List<T> objects, int batchSize, boolean skipExisting) {
    Session session = getSession();
    List<ID> ids = new ArrayList<>(objects.size());
    int inBatch = 0;
    for (T object : objects) {
      ID existing = skipExisting ? getExistingObjectIdentifier(object) : null;
      if (existing != null) {
        ids.add(existing);
        continue;
      }
      ids.add(create(object));
      if (++inBatch >= Math.max(1, batchSize)) {
        session.flush();
        session.clear();
        inBatch = 0;
      }
    }
    session.flush();
    return ids;
  }

  /** The id of a stored entity equal to the given one, or null; none by default. */
  protected ID getExistingObjectIdentifier(T object) {
    return null;
  }

  // ---- uuid lookups

  public T getByUuid(String uuid) {
    return getUniqueResultByProperty(UUID_PROPERTY, uuid);
  }

  public List<T> getByUuid(Set<String> uuids) {
    return uuids == null || uuids.isEmpty() ? new ArrayList<>() : getListByProperty(UUID_PROPERTY, uuids);
  }

  /** Maps each given uuid that is stored to its id. */
  @SuppressWarnings("unchecked")
  public Map<String, ID> getIdsFromUuids(String... uuids) {
    Map<String, ID> result = new LinkedHashMap<>();
    if (uuids == null || uuids.length == 0) {
      return result;
    }
    List<Object[]> rows = getSession().createCriteria(getEntityName())
        .add(Restrictions.in(UUID_PROPERTY, Arrays.asList(uuids)))
        .setProjection(Projections.projectionList().add(Projections.property(UUID_PROPERTY)).add(Projections.id()))
        .list();
    for (Object[] row : rows) {
      result.put((String) row[0], (ID) row[1]);
    }
    return result;
  }

  /** Maps each given id that is stored to its uuid. */
  @SuppressWarnings("unchecked")
  public Map<ID, String> getUuidsFromIds(ID... ids) {
    Map<ID, String> result = new LinkedHashMap<>();
    if (ids == null || ids.length == 0) {
      return result;
    }
    List<Object[]> rows = getSession().createCriteria(getEntityName())
        .add(Restrictions.in(idProperty(), Arrays.asList(ids)))
        .setProjection(Projections.projectionList().add(Projections.id()).add(Projections.property(UUID_PROPERTY)))
        .list();
    for (Object[] row : rows) {
      result.put((ID) row[0], (String) row[1]);
    }
    return result;
  }

  // ---- property and criteria queries

  /** The entities whose property has one of the values (none for no values). */
  @SuppressWarnings("unchecked")
  public List<T> getListByProperty(String property, Collection<?> values) {
    if (values == null || values.isEmpty()) {
      return new ArrayList<>();
    }
    return getSession().createCriteria(getEntityName()).add(Restrictions.in(property, values))
        .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
  }

  /** The one entity whose property equals the value, or null. */
  @SuppressWarnings("unchecked")
  public T getUniqueResultByProperty(String property, Object value) {
    return (T) getSession().createCriteria(getEntityName()).add(Restrictions.eq(property, value)).uniqueResult();
  }

  @SuppressWarnings("unchecked")
  public T getUniqueResultByCriteria(DetachedCriteria criteria) {
    return (T) criteria.getExecutableCriteria(getSession()).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
        .uniqueResult();
  }

  @SuppressWarnings("unchecked")
  public List<T> getListByCriteria(DetachedCriteria criteria) {
    return criteria.getExecutableCriteria(getSession()).list();
  }

  /** Counts the rows the criteria select. */
  public long getCountByCriteria(DetachedCriteria criteria) {
    return getCountByCriteria(criteria.getExecutableCriteria(getSession()));
  }

  /**
   * Counts the rows the criteria select. Criteria that already project (e.g. a distinct
   * property) count their projected rows; others count entities. The criteria are left projecting
   * nothing, so that more restrictions can be added and counted again.
   */
  public long getCountByCriteria(Criteria criteria) {
    if (criteria instanceof CriteriaImpl && ((CriteriaImpl) criteria).getProjection() != null) {
      return criteria.list().size();
    }
    criteria.setProjection(Projections.rowCount());
    try {
      Number n = (Number) criteria.uniqueResult();
      return n == null ? 0 : n.longValue();
    } finally {
      criteria.setProjection(null);
      criteria.setResultTransformer(Criteria.ROOT_ENTITY);
    }
  }

  /** One page of the entities the criteria select. */
  @SuppressWarnings("unchecked")
  public List<T> getListByCriteriaAndPagingInfo(DetachedCriteria criteria, PagingInfo pagingInfo, boolean ignoreCase,
      boolean distinct) {
    Criteria c = criteria.getExecutableCriteria(getSession());
    addPagingInfo(c, pagingInfo, ignoreCase, distinct);
    return c.list();
  }

  /**
   * Adds the page (start index and batch size; a negative batch size means all rows) and the
   * sort of the paging info. Sorting ignores case when asked; distinct returns each root entity
   * once.
   */
  public void addPagingInfo(Criteria criteria, PagingInfo pagingInfo, boolean ignoreCase, boolean distinct) {
    if (pagingInfo == null) {
      return;
    }
    if (pagingInfo.getStartIndex() > 0) {
      criteria.setFirstResult(pagingInfo.getStartIndex());
    }
    if (pagingInfo.getBatchSize() >= 0) {
      criteria.setMaxResults(pagingInfo.getBatchSize());
    }
    for (SortInfo sort : pagingInfo.getSort()) {
      Order order = sort.isAscending() ? Order.asc(sort.getField()) : Order.desc(sort.getField());
      criteria.addOrder(ignoreCase ? order.ignoreCase() : order);
    }
    if (distinct) {
      criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    }
  }

  /**
   * The values of the named properties of the entities with the given uuids among those that the
   * supplier's criteria select, one page of them.
   */
  @SuppressWarnings("unchecked")
  public PropertiesSubset getColumnsByUuid(Supplier<Criteria> criteriaSupplier, Set<String> uuids, PagingInfo pagingInfo,
      List<String> propertyNames) {
    if (uuids == null || uuids.isEmpty()) {
      return new PropertiesSubset(pagingInfo == null ? 0 : pagingInfo.getStartIndex(),
          pagingInfo == null ? -1 : pagingInfo.getBatchSize(), 0, propertyNames, new ArrayList<>());
    }
    Criterion restriction = Restrictions.in(UUID_PROPERTY, uuids);
    return select(() -> criteriaSupplier.get().add(restriction), () -> criteriaSupplier.get().add(restriction),
        propertyNames, propertyNames, pagingInfo);
  }

  /**
   * Runs a query of selected columns, criteria and paging over the entities. The first supplier
   * gives the criteria to read rows with, the second those to count them with.
   */
  public PropertiesSubset query(Supplier<Criteria> criteriaSupplier, Supplier<Criteria> countCriteriaSupplier,
      Query<?> query) {
    List<String> fields = new ArrayList<>();
    List<String> aliases = new ArrayList<>();
    Object projection = query.getProjection();
    if (projection instanceof Selection) {
      for (Column column : ((Selection) projection).getColumns()) {
        fields.add(column.getField());
        aliases.add(column.getAlias() == null ? column.getField() : column.getAlias());
      }
    }
    Criterion restriction = query.getCriteria() == null ? null : toCriterion(query.getCriteria());
    Supplier<Criteria> read = () -> restriction == null ? criteriaSupplier.get() : criteriaSupplier.get().add(restriction);
    Supplier<Criteria> count = () -> restriction == null ? countCriteriaSupplier.get()
        : countCriteriaSupplier.get().add(restriction);
    return select(read, count, fields, aliases, query.getPagingInfo());
  }

  @SuppressWarnings("unchecked")
  private PropertiesSubset select(Supplier<Criteria> read, Supplier<Criteria> count, List<String> fields,
      List<String> aliases, PagingInfo pagingInfo) {
    long total = getCountByCriteria(count.get());
    Criteria criteria = read.get();
    ProjectionList projections = Projections.projectionList();
    for (String field : fields) {
      projections.add(Projections.property(field));
    }
    if (!fields.isEmpty()) {
      criteria.setProjection(projections);
    }
    addPagingInfo(criteria, pagingInfo, false, false);
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Object result : criteria.list()) {
      Object[] values = fields.size() == 1 ? new Object[] {result} : (Object[]) result;
      Map<String, Object> row = new LinkedHashMap<>();
      for (int i = 0; i < aliases.size(); i++) {
        row.put(aliases.get(i), values[i]);
      }
      rows.add(row);
    }
    return new PropertiesSubset(pagingInfo == null ? 0 : pagingInfo.getStartIndex(),
        pagingInfo == null ? -1 : pagingInfo.getBatchSize(), total, aliases, rows);
  }

  /** Translates query criteria (filters combined by AND, OR and NOT) into a Hibernate restriction. */
  protected Criterion toCriterion(com.torneno.common.query.Criteria<?> criteria) {
    if (criteria instanceof LogicalExpression) {
      LogicalExpression<?> le = (LogicalExpression<?>) criteria;
      List<Criterion> parts = new ArrayList<>();
      for (com.torneno.common.query.Criteria<?> c : le.getConditions()) {
        parts.add(toCriterion(c));
      }
      switch (le.getOperator()) {
        case OR:
          return Restrictions.or(parts.toArray(new Criterion[0]));
        case NOT:
          return Restrictions.not(Restrictions.and(parts.toArray(new Criterion[0])));
        default:
          return Restrictions.and(parts.toArray(new Criterion[0]));
      }
    }
    Filter<?> f = (Filter<?>) criteria;
    String p = f.getField();
    Object v = f.getValue();
    switch (f.getOperator()) {
      case EQUALS:
        return Restrictions.eq(p, v);
      case NOT_EQUALS:
        return Restrictions.ne(p, v);
      case LESS_THAN:
        return Restrictions.lt(p, v);
      case LESS_EQUALS_THAN:
        return Restrictions.le(p, v);
      case GREATER_THAN:
        return Restrictions.gt(p, v);
      case GREATER_EQUALS_THAN:
        return Restrictions.ge(p, v);
      case BETWEEN:
        List<?> range = asList(v);
        return Restrictions.between(p, range.get(0), range.get(1));
      case INCLUDES:
      case SEARCH:
        return new AppianLikeExpression(p, String.valueOf(v), MatchMode.ANYWHERE, true);
      case NOT_INCLUDES:
        return Restrictions.not(new AppianLikeExpression(p, String.valueOf(v), MatchMode.ANYWHERE, true));
      case STARTS_WITH:
        return new AppianLikeExpression(p, String.valueOf(v), MatchMode.START, true);
      case NOT_STARTS_WITH:
        return Restrictions.not(new AppianLikeExpression(p, String.valueOf(v), MatchMode.START, true));
      case ENDS_WITH:
        return new AppianLikeExpression(p, String.valueOf(v), MatchMode.END, true);
      case NOT_ENDS_WITH:
        return Restrictions.not(new AppianLikeExpression(p, String.valueOf(v), MatchMode.END, true));
      case IN:
        return Restrictions.in(p, asList(v));
      case NOT_IN:
        return Restrictions.not(Restrictions.in(p, asList(v)));
      case IS_NULL:
        return Restrictions.isNull(p);
      case NOT_NULL:
        return Restrictions.isNotNull(p);
      default:
        throw new IllegalArgumentException("Unsupported filter operator: " + f.getOperator());
    }
  }

  private static List<?> asList(Object v) {
    if (v instanceof Collection) {
      return new ArrayList<>((Collection<?>) v);
    } else if (v instanceof Object[]) {
      return Arrays.asList((Object[]) v);
    }
    return Collections.singletonList(v);
  }
}
