/*
 * Lists the logical operators; the written form of each is simply its constant name.
 */
package com.torneno.core.expr.portable.cdt;

/** The operator of a logical expression. */
public enum LogicalOperator {
  AND, OR, NOT;

  /** The operator as expressions write it: "AND", "OR" or "NOT". */
  public String value() {
    return name();
  }
}
