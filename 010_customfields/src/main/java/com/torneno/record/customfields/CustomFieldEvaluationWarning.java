/*
 * Records why evaluating one custom field produced a warning: the field's UUID, an error code with
 * its arguments, and the underlying exception. getLocalizedMessage turns that exception into
 * display text in the locale of a script context.
 */
package com.torneno.record.customfields;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CustomFieldEvaluationWarning {
  private final String fieldUuid;
  private final ErrorCode errorCode;
  private final Object[] errorCodeArgs;
  private final Exception exception;

  public CustomFieldEvaluationWarning(String fieldUuid, ErrorCode errorCode, Object[] errorCodeArgs,
      Exception exception) {
    this.fieldUuid = fieldUuid;
    this.errorCode = errorCode;
    this.errorCodeArgs = errorCodeArgs;
    this.exception = exception;
  }

  public String getFieldUuid() {
    return fieldUuid;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object[] getErrorCodeArgs() {
    return errorCodeArgs;
  }

  public Exception getException() {
    return exception;
  }

  /**
   * The runtime exception type is checked before the checked type so that each localizable
   * exception builds its own locale-aware message. Any other exception falls back to its plain,
   * unlocalized message.
   */
  public String getLocalizedMessage(AppianScriptContext context) {
    if(exception instanceof AppianRuntimeException) {
      return ((AppianRuntimeException) exception).getLocalizedMessage(context.getLocale());
    } 
    if(exception instanceof AppianException) {
      return ((AppianException) exception).getLocalizedMessage(context.getLocale());
    }
    return exception.getMessage();
  }
}
