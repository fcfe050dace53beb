/*
 * Carries an evaluation error outward while recording where it happened. inSpan and inFunction
 * each set their field only once, so the first, innermost call wins, and outer handlers that
 * rewrap or annotate the error keep that location. The message is prefixed with the function when
 * one is known.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Locale;

/**
 * An error while evaluating an expression. Carries an error code and its arguments, or a plain
 * message, and optionally the function and the expression text where it happened.
 */
public class ExpressionRuntimeException extends AppianRuntimeException {
  /**
   * Null until inSpan or the wrapping constructor sets it.
   */
  private String span;
  private Id function;

  public ExpressionRuntimeException(String message) {
    super(message, null);
  }

  public ExpressionRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

  public ExpressionRuntimeException(Throwable cause, String message) {
    super(message, cause);
  }

  /** Wraps {@code cause}; an expression error keeps its code, arguments, span and function. */
  public ExpressionRuntimeException(Throwable cause) {
    // The code and arguments come from any AppianRuntimeException cause; other causes give a null
    // code and no arguments.
    super(cause, codeOf(cause), argsOf(cause));
    if (cause instanceof ExpressionRuntimeException) {
      this.span = ((ExpressionRuntimeException) cause).span;
      this.function = ((ExpressionRuntimeException) cause).function;
    }
  }

  private static ErrorCode codeOf(Throwable t) {
    return t instanceof AppianRuntimeException ? ((AppianRuntimeException) t).getErrorCode() : null;
  }

  private static Object[] argsOf(Throwable t) {
    return t instanceof AppianRuntimeException ? ((AppianRuntimeException) t).getErrorCodeArguments() : new Object[0];
  }

  /** Records the expression text of {@code tree} as where the error happened, unless one is set. */
  public ExpressionRuntimeException inSpan(Tree tree) {
    if (span == null && tree != null && tree.getSource() != null) {
      span = tree.getSource().getText();
    }
    // Returns this so a handler can write throw e.inSpan(tree).
    return this;
  }

  /** Records the function that raised the error, unless one is set. */
  public ExpressionRuntimeException inFunction(Id id) {
    if (function == null) {
      function = id;
    }
    return this;
  }

  public String getSpan() {
    return span;
  }

  public Id getFunction() {
    return function;
  }

  @Override
  public String getMessage() {
    return withFunction(super.getMessage());
  }

  @Override
  public String getLocalizedMessage(Locale locale) {
    return withFunction(super.getLocalizedMessage(locale));
  }

  private String withFunction(String msg) {
    // For function rule!foo and message "x" this gives "Expression evaluation error at function
    // rule!foo: x", since Id.toString prints the original key.
    return function == null ? msg : "Expression evaluation error at function " + function + ": " + msg;
  }
}
