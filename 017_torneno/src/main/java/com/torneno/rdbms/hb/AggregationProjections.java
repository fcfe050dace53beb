/*
 * Maps each aggregation function one-to-one onto the Hibernate projection over the named property.
 * Any other constant throws IllegalArgumentException, and a null function throws
 * NullPointerException from the switch.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.query.AggregationFunction;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;

/**
 * Hibernate projections for query aggregation functions.
 */
public final class AggregationProjections {
  private AggregationProjections() {}

  public static Projection from(AggregationFunction function, String property) {
    switch (function) {
      case COUNT:
        // Like SQL COUNT(property), this counts non-null values only; countDistinct counts
        // distinct non-null values.
        return Projections.count(property);
      case DISTINCT_COUNT:
        return Projections.countDistinct(property);
      case SUM:
        return Projections.sum(property);
      case AVG:
        return Projections.avg(property);
      case MIN:
        return Projections.min(property);
      case MAX:
        return Projections.max(property);
      default:
        throw new IllegalArgumentException("Unsupported aggregation function: " + function);
    }
  }
}
