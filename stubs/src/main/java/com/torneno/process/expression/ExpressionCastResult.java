// Stand-in for the host's expression cast result: per datum, in order, the cast result (null when
// it failed) and the exception (null when it succeeded).
package com.torneno.process.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.torneno.exceptions.AppianError;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Stand-in for the host's expression cast result: per datum, in order, the cast result (null when
 * it failed) and the exception (null when it succeeded).
 */
public class ExpressionCastResult<R> {
  private final List<R> results;
  private final List<Exception> exceptions;

  public ExpressionCastResult(List<R> results, List<Exception> exceptions) {
    this.results = Collections.unmodifiableList(new ArrayList<>(results));
    this.exceptions = Collections.unmodifiableList(new ArrayList<>(exceptions));
  }

  public List<R> getResults() {
    return results;
  }

  public List<Exception> getExceptions() {
    return exceptions;
  }

  /** The failures' errors in the locale, each distinct error once, in the order first seen. */
  public List<AppianError> getErrorsCollapsed(Locale locale) {
    Map<String, AppianError> errors = new LinkedHashMap<>();
    for (Exception e : exceptions) {
      if (e != null) {
        ErrorCode code = e instanceof AppianException ? ((AppianException) e).getErrorCode()
          : e instanceof AppianRuntimeException ? ((AppianRuntimeException) e).getErrorCode() : ErrorCode.EXPRESSION_ERROR;
        String message = e instanceof AppianException ? ((AppianException) e).getLocalizedMessage(locale) : e.getMessage();
        errors.putIfAbsent(code + ":" + message, new AppianError(code, message));
      }
    }
    return new ArrayList<>(errors.values());
  }
}
