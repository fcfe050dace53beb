/*
 * Lists the two kinds of rule that Rule.getType can report.
 */
package com.torneno.core.expr.rule;

/** The kinds of rules: free-form expression rules and decisions. */
public enum RuleType {
  FREEFORM, DECISION
}
