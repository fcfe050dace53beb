// Replacement for the data service client's sync-expression helpers.
package com.appian.xbr;

/** Names the rules of expression sources. */
public interface ExpressionSourceRuleService {
  /** The display name of the rule with this uuid. */
  String getRuleDisplayName(String ruleUuid);
}
