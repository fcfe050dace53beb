/*
 * Lists the parts of a date or time value that a query can group rows by.
 */
package com.torneno.common.query;

/**
 * The functions that group a date or time column by one of its parts.
 */
public enum GroupingFunction {
  YEAR, MONTH, MONTH_OF_YEAR, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE_OF_HOUR
}
