/*
 * Lists the functions that can aggregate a column's values.
 */
package com.torneno.common.query;

/**
 * The functions that aggregate a column's values.
 */
public enum AggregationFunction {
  COUNT, DISTINCT_COUNT, SUM, AVG, MIN, MAX
}
