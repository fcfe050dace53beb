// Stand-in for the host's expression language: evaluates expression text with ParseFactory.
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import javax.script.Compilable;

/** Parses and evaluates expression text. */
public class AppianScriptEngine implements Compilable {
  @Override
  public Parse compile(String expression) throws ScriptException {
    return ParseFactory.create(expression);
  }

  @Override
  public Parse compile(Reader expression) throws ScriptException {
    StringWriter text = new StringWriter();
    try {
      expression.transferTo(text);
    } catch (IOException e) {
      throw new ScriptException("Could not read the expression", e);
    }
    return compile(text.toString());
  }

  public Value eval(String expression, AppianScriptContext context) throws ScriptException {
    return compile(expression).eval(context);
  }
}
