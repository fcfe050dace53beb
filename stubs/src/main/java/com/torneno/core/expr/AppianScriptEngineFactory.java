// Stand-in for the host's expression language: hands out the one script engine.
package com.torneno.core.expr;

/** Gives the script engine. */
public class AppianScriptEngineFactory {
  private static final AppianScriptEngine ENGINE = new AppianScriptEngine();

  public AppianScriptEngine getScriptEngine() {
    return ENGINE;
  }
}
