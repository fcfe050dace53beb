/*
 * Lists the ways a LogicalExpression can combine its conditions.
 */
package com.torneno.common.query;

/**
 * How the conditions of a {@link LogicalExpression} combine.
 */
public enum LogicalOperator {
  AND, OR, NOT
}
