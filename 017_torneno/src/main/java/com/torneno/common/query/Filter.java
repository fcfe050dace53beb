/*
 * A query condition that compares a field with a literal value or with a value expression, using
 * an operator. Its static check asks whether every filter of a set appears somewhere in a criteria
 * tree. That check relies on equals, which compares the field, operator, value and expression, so
 * a filter only counts as present when all four match.
 */
package com.torneno.common.query;

import java.util.Collection;
import java.util.Objects;

/**
 * Compares a field with a value, or with the result of a value expression, by an operator.
 */
public class Filter<T> implements Criteria<T> {
  private static final long serialVersionUID = 1L;

  private final String field;
  private final FilterOperator operator;
  private final T value;
  /**
   * When this is set, toString shows it in place of the literal value.
   */
  private final String valueExpression;

  public Filter(String field, FilterOperator operator, T value) {
    // A filter built with a literal value has no value expression.
    this(field, operator, value, null);
  }

  public Filter(String field, FilterOperator operator, T value, String valueExpression) {
    this.field = field;
    this.operator = operator;
    this.value = value;
    this.valueExpression = valueExpression;
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public T getValue() {
    return value;
  }

  public String getValueExpression() {
    return valueExpression;
  }

  /**
   * Whether every one of the filters stands in the criteria, as the criteria itself or as a
   * condition of its logical expressions at any depth.
   */
  public static boolean containsFilters(Criteria<?> criteria, Collection<? extends Filter<?>> filters) {
    // An empty or null set of filters never counts as contained. So an option with no filters is
    // never marked as applied.
    if (filters == null || filters.isEmpty()) {
      return false;
    }
    // Every filter must be found, and the first one missing ends the search. For example, AND(a,
    // OR(b, c)) contains [a, c] but not [a, d].
    for (Filter<?> f : filters) {
      if (!contains(criteria, f)) {
        return false;
      }
    }
    return true;
  }

  private static boolean contains(Criteria<?> criteria, Filter<?> filter) {
    // A single filter matches only when it is equal to the one sought.
    if (criteria instanceof Filter) {
      return criteria.equals(filter);
    }
    if (criteria instanceof LogicalExpression) {
      // The search goes depth first through nested logical expressions of AND and OR alike,
      // stopping at the first match.
      for (Criteria<?> c : ((LogicalExpression<?>) criteria).getConditions()) {
        if (contains(c, filter)) {
          return true;
        }
      }
    }
    // Any other criteria type, and a null criteria, contains nothing.
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Filter)) {
      return false;
    }
    Filter<?> other = (Filter<?>) o;
    return Objects.equals(field, other.field) && operator == other.operator && Objects.equals(value, other.value)
        && Objects.equals(valueExpression, other.valueExpression);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, operator, value, valueExpression);
  }

  @Override
  public String toString() {
    // Because FilterOperator.toString returns the symbol, this prints, for example, "status =
    // open".
    return field + " " + operator + " " + (valueExpression != null ? valueExpression : value);
  }
}
