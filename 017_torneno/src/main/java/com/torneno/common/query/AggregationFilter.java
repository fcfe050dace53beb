/*
 * Holds the criteria that limit which records an aggregation counts, together with the target
 * those criteria apply to. Two filters are equal when their target, target type and criteria are
 * all equal, which lets them serve as map keys or be removed as duplicates.
 */
package com.torneno.common.query;

import java.io.Serializable;
import java.util.Objects;

import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;

/**
 * Criteria that narrow the records an aggregation counts, applied to the base record type or to a
 * related record type reached through the relationship named by the filter target.
 */
public class AggregationFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * This string is compared as given and is not parsed here.
   */
  private final String filterTarget;
  private final AggregationFilterTargetType filterTargetType;
  /**
   * This field may hold any Criteria, and its generic type is left raw.
   */
  private final Criteria filters;

  public AggregationFilter(String filterTarget, AggregationFilterTargetType filterTargetType, Criteria filters) {
    this.filterTarget = filterTarget;
    this.filterTargetType = filterTargetType;
    this.filters = filters;
  }

  /** The uuid of the relationship, or of the record type, that the filters apply to. */
  public String getFilterTarget() {
    return filterTarget;
  }

  public AggregationFilterTargetType getFilterTargetType() {
    return filterTargetType;
  }

  public Criteria getFilters() {
    return filters;
  }

  @Override
  public boolean equals(Object o) {
    // instanceof also rejects null. A subclass instance can therefore compare equal to an instance
    // of this class when its fields match.
    if (!(o instanceof AggregationFilter)) {
      return false;
    }
    AggregationFilter other = (AggregationFilter) o;
    // The target type is an enum and is compared by identity. The target and criteria may be null
    // on both sides and still match.
    return Objects.equals(filterTarget, other.filterTarget) && filterTargetType == other.filterTargetType
        && Objects.equals(filters, other.filters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filterTarget, filterTargetType, filters);
  }
}
