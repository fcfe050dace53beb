/*
 * A value object for one facet option: an id, a display name, the filters it applies, whether it
 * is applied, and a data count. Equality covers all five fields.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A facet option whose filters compare typed values.
 */
public class TypedValueFacetOption implements FacetOption<TypedValue> {
  private final String id;
  private final String name;
  private final List<Filter<TypedValue>> filters;
  private final boolean applied;
  private final int dataCount;

  /**
   * Starts unapplied, with a data count of -1.
   */
  public TypedValueFacetOption(String id, String name, List<Filter<TypedValue>> filters) {
    this(id, name, filters, false, -1);
  }

  public TypedValueFacetOption(String id, String name, List<Filter<TypedValue>> filters, boolean applied, int dataCount) {
    this.id = id;
    this.name = name;
    // A null list becomes a new empty mutable list. A given list is kept as it is, so the caller's
    // later changes show through.
    this.filters = filters == null ? new ArrayList<>() : filters;
    this.applied = applied;
    this.dataCount = dataCount;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<Filter<TypedValue>> getFilters() {
    return filters;
  }

  @Override
  public boolean isApplied() {
    return applied;
  }

  @Override
  public int getDataCount() {
    return dataCount;
  }

  /** The filters as one criteria: the only filter, or all of them joined by AND; null when none. */
  public Criteria getFiltersAsCriteria() {
    if (filters.isEmpty()) {
      return null;
    }
    return filters.size() == 1 ? filters.get(0) : new TypedValueLogicalExpression(LogicalOperator.AND, filters);
  }

  @Override
  public boolean equals(Object o) {
    // Only another TypedValueFacetOption can be equal; a different FacetOption implementation
    // never is, even with the same values.
    if (!(o instanceof TypedValueFacetOption)) {
      return false;
    }
    TypedValueFacetOption other = (TypedValueFacetOption) o;
    return applied == other.applied && dataCount == other.dataCount && Objects.equals(id, other.id)
        && Objects.equals(name, other.name) && filters.equals(other.filters);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so the two stay consistent.
    return Objects.hash(id, name, filters, applied, dataCount);
  }
}
