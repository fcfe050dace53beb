// Stand-in for the host's conversions of expression text between its stored and display forms. The
// stand-in language writes rules, types and record objects by name or by literal reference in both
// forms, so the text is kept as it is; only its script engine is handed out here.
package com.torneno.core;

import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.AppianScriptEngineFactory;

/** Expression text conversions and the script engine. */
public final class Expression {
  private static final AppianScriptEngineFactory ENGINE_FACTORY = new AppianScriptEngineFactory();

  private Expression() {
  }

  public static AppianScriptEngineFactory getAppianScriptEngineFactory() {
    return ENGINE_FACTORY;
  }

  /** The display form of stored text. */
  public static String retrieveExpression(String storedExpression, TypeTransformer transformer) {
    return storedExpression;
  }

  /** The stored form of display text; {@code context} names what the text belongs to and may be null. */
  public static String storeExpression(String expression, Object context, TypeTransformer transformer) {
    return expression;
  }

  /** Stored text as read by designers: rule UUIDs as names, types by UUID. */
  public static String convertRuleUuidsToNamesAndTypesToUuids(String expression) {
    return expression;
  }

  /** Designer text in its stored form: rule names as UUIDs, types by UUID. */
  public static String convertRuleNamesAndTypesToUuids(String expression) {
    return expression;
  }
}
