/*
 * Names the two targets that an aggregation filter can apply to.
 */
package com.torneno.core.expr.portable.cdt;

/** What an aggregation filter applies to: the base record or the related records being aggregated. */
public enum AggregationFilterTargetType {
  BASE_RECORD, RELATED_RECORD
}
