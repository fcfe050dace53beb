/*
 * Base of expression functions whose arguments are evaluated before the call. Subclasses implement
 * eval over an array of argument values and may declare keyword names so that callers can pass
 * parameters by name. check hands the count rule to ParameterCountException, so a miscounted call
 * fails before eval reads args.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * An expression function that gets its arguments evaluated. Registered by id through a
 * {@link FunctionSupplier}.
 */
public abstract class Function implements Evaluable {
  private String[] keywords;

  /**
   * The names of the parameters, in the order that {@link #eval} reads them, so that calls can pass
   * them by keyword; null when the function takes positional arguments only.
   */
  public String[] getKeywords() {
    return keywords;
  }

  protected void setKeywords(String[] keywords) {
    // The array is copied so later changes to the caller's array do not alter the keywords; null
    // stays null and means positional arguments only.
    this.keywords = keywords == null ? null : keywords.clone();
  }

  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  /** Throws unless there are between {@code min} and {@code max} arguments. */
  protected static void check(Value[] args, int min, int max) {
    ParameterCountException.checkBackwardsCompatible(args, min, max);
  }
}
