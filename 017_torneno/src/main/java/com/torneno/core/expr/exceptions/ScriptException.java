/*
 * Checked expression error; the two-argument form builds the message-only parent and then attaches
 * any Throwable as its cause through initCause.
 */
package com.torneno.core.expr.exceptions;

/** Checked failure to parse or evaluate an expression. */
public class ScriptException extends javax.script.ScriptException {
  public ScriptException(String message) {
    super(message);
  }

  public ScriptException(String message, Throwable cause) {
    super(message);
    initCause(cause);
  }
}
