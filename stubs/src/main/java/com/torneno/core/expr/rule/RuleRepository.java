// Stand-in for the host's rule repository: rules are held in memory, as the host registers them.
package com.torneno.core.expr.rule;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The expression rules, by UUID. */
public final class RuleRepository {
  private static final Map<String, Rule> RULES = new ConcurrentHashMap<>();

  private RuleRepository() {
  }

  public static void register(Rule rule) {
    RULES.put(rule.getUuid(), rule);
  }

  /** The rule with that UUID; throws EXPRESSION_INVALID when there is none. */
  public static Rule getRuleByUUID(String uuid) {
    Rule rule = uuid == null ? null : RULES.get(uuid);
    if (rule == null) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, "rule " + uuid, "no such rule");
    }
    return rule;
  }
}
