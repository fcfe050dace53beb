/*
 * Wraps evaluation of expression text as Guava functions bound to one context, so many strings can
 * be mapped through the same context.
 */
package com.torneno.core.expr;

import com.torneno.core.API;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

import com.google.common.base.Function;

/** Evaluators of expression text in a fixed context. Blank text evaluates to null. */
public final class Expressions {
  /**
   * One factory is shared by all calls; each evaluation asks it for an engine.
   */
  private static final AppianScriptEngineFactory ENGINES = new AppianScriptEngineFactory();

  private Expressions() {
  }

  public static Function<String, TypedValue> evalToTv(AppianScriptContext context) {
    return text -> {
      Value<?> v = eval(text, context);
      return v == null ? null : API.valueToTypedValue(v);
    };
  }

  public static Function<String, String> evalAndCastToString(AppianScriptContext context) {
    return text -> {
      Value<?> v = eval(text, context);
      // A null result stays null instead of being cast.
      return v == null ? null : Type.STRING.castStorage(v, context.getSession());
    };
  }

  private static Value<?> eval(String text, AppianScriptContext context) {
    // Skips the engine for blank text, so whitespace-only input yields null without parsing.
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    try {
      return ENGINES.getScriptEngine().eval(text, context);
    } catch (ScriptException e) {
      // The checked ScriptException is rethrown unchecked because Guava's Function.apply declares
      // no checked exceptions.
      throw new UncheckedScriptException(e);
    }
  }
}
