/*
 * Declares what a rule exposes: its UUID, its kind, its parameter names in order, and evaluation
 * against an array of typed arguments in a caller-supplied context.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Locale;

/** A designer's expression rule: named parameters and a definition. */
public interface Rule {
  String getUuid();

  /**
   * Returns a RuleType, which tells a free-form expression rule apart from a decision.
   */
  RuleType getType();

  /** The names of the rule's parameters, in order. */
  String[] getParameterName();

  /**
   * Evaluates the rule with the given arguments (named ones by name) as the user of
   * {@code serviceContext}; the parent context, extra bindings, keywords and locale may be null.
   */
  TypedValue eval(EvalPath evalPath, AppianScriptContext parentContext, TypedValue[] arguments,
      ServiceContext serviceContext, AppianBindings extraBindings, String[] keywords, Locale locale);
}
