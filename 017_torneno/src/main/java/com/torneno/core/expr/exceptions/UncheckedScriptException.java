/*
 * Wraps a checked ScriptException in a RuntimeException with the same message so it can pass
 * through code that throws no checked exceptions; getCause returns the wrapped exception already
 * typed.
 */
package com.torneno.core.expr.exceptions;

/** A {@link ScriptException} carried through code that cannot throw checked exceptions. */
public class UncheckedScriptException extends RuntimeException {
  public UncheckedScriptException(ScriptException cause) {
    super(cause.getMessage(), cause);
  }

  @Override
  public synchronized ScriptException getCause() {
    return (ScriptException) super.getCause();
  }
}
