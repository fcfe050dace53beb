// Stand-in for the host's expression language: a parsed expression, evaluated by walking its tree.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/** An expression parsed by {@link ParseFactory}. */
public class Parse extends CompiledScript {
  private final String text;
  private final Tree parseTree;

  Parse(String text, Tree parseTree) {
    this.text = text;
    this.parseTree = parseTree;
  }

  public Tree getParseTree() {
    return parseTree;
  }

  /** Whether the whole expression is a literal (a list of literals included). */
  public boolean isLiteral() {
    return parseTree.isLiteral();
  }

  public Value eval(AppianScriptContext context) {
    return eval(EvalPath.init(), context);
  }

  /** Evaluates the expression; a failure is thrown as an {@link ExpressionRuntimeException}. */
  public Value eval(EvalPath evalPath, AppianScriptContext context) {
    try {
      return parseTree.eval(evalPath, context == null ? new AppianScriptContext() : context);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, e.getMessage());
    }
  }

  /** Evaluates in a script context; another kind of context is read for its engine-scope bindings. */
  @Override
  public Object eval(ScriptContext context) throws ScriptException {
    if (context == null || context instanceof AppianScriptContext) {
      return eval((AppianScriptContext) context);
    }
    return eval(AppianScriptContextBuilder.init().bindings(context.getBindings(ScriptContext.ENGINE_SCOPE)).build());
  }

  /** The stand-in is not a javax.script engine, so there is none. */
  @Override
  public ScriptEngine getEngine() {
    // Unlike CompiledScript's documented contract, which returns the engine that compiled the
    // script, this stub returns null. As a result, the inherited eval() and eval(Bindings) throw a
    // NullPointerException here, because CompiledScript fetches the engine's context through this
    // method. Only the eval overloads that take a context work.
    return null;
  }

  @Override
  public String toString() {
    return text;
  }
}
