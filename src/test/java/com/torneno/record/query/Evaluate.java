/*
 * Evaluates expression text with the engine bean as the administrator, in a new top-level context
 * whose bindings come from alternating name/value arguments.
 */
package com.torneno.record.query;

import static com.torneno.record.RunningProgram.bean;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.Steps;

/** Evaluates expression text with the program's expression engine, as the administrator, with fv! bindings. */
public final class Evaluate {
  private Evaluate() {
  }

  /** {@code bindings}: name, value, name, value ... bound as fv!name (or an {@link Id}, bound as it is). */
  public static Value<?> asAdmin(String expression, Object... bindings) throws Exception {
    AppianBindings b = new AppianBindings();
    for (int i = 0; i < bindings.length; i += 2) {
      // Arguments are read in pairs, so an odd count ends in an index failure on bindings[i + 1].
      // A name that is neither an Id nor a String, or a value that is not a Value, fails the cast.
      b.set(bindings[i] instanceof Id ? (Id) bindings[i] : new Id(Domain.FV, (String) bindings[i]), (Value<?>) bindings[i + 1]);
    }
    return Steps.asAdmin(() -> bean(AppianScriptEngine.class).eval(expression,
        AppianScriptContextBuilder.init().bindings(b).buildTop()));
  }
}
