/*
 * Builds and runs a Hibernate Criteria query on one entity, optionally limited to rows whose
 * property is in a collection. The setters return the builder for chaining, and every run builds a
 * fresh criteria from the current settings.
 */
package com.torneno.rdbms.hb;

import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Builds a criteria query on one entity that matches a property against a list of values.
 */
public class HibernateCriteriaBuilder {
  private final Session session;
  private final String entityName;
  private String property;
  private Collection<?> parameters;

  public HibernateCriteriaBuilder(Session session, String entityName) {
    this.session = session;
    this.entityName = entityName;
  }

  public HibernateCriteriaBuilder property(String property) {
    this.property = property;
    return this;
  }

  /** The values the property may have; an empty collection matches nothing. */
  public HibernateCriteriaBuilder parameters(Collection<?> parameters) {
    this.parameters = parameters;
    return this;
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> getList() {
    return build().list();
  }

  public Object getUnique() {
    return build().uniqueResult();
  }

  private Criteria build() {
    Criteria criteria = session.createCriteria(entityName);
    if (property != null && parameters != null) {
      // The restriction applies only when both property and parameters are set. An empty
      // collection becomes the always-false 1=0, so the query returns no rows instead of building
      // an empty IN list.
      criteria.add(parameters.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(property, parameters));
    }
    return criteria;
  }
}
