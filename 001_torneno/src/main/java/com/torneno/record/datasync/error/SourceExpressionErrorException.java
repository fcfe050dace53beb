/*
 * Describes a sync expression failure as an unretriable error carrying two layers of codes: the
 * outer ErrorCode that drives the message, and an ExpressionErrorCode with its own arguments that
 * classifies the expression problem. The three public constructors default the classification to
 * GENERIC_ERROR, map an AppianRuntimeException's code through a fixed table, or take the
 * classification directly, and each ends in the private constructor with
 * RECORD_DATA_SYNC_SOURCE_EXPRESSION_ERROR as the outer code. The protected constructor lets
 * subclasses choose a different outer code and its arguments.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Thrown when a sync expression contains an error, or returns invalid results or unsupported
 * data types when evaluated.
 */
public class SourceExpressionErrorException extends UnretriableRecordDataSyncException {

  public enum ExpressionErrorCode {
    BATCH_LIMIT_EXCEEDED,
    BLOCKED_FUNCTIONS,
    BLOCKED_FUNCTIONS_RELAXED,
    GENERIC_ERROR,
    INCONSISTENT_FIELD_TYPE_INFERENCE,
    INVALID_RULE_INPUT,
    RESULT_INVALID_TYPE,
    UNSUPPORTED_FIELD_TYPE_INFERENCE,
    DUPLICATE_PK_WITHIN_BATCH,
    INTEGRATION_ERROR,
    TRANSFORMATION_BLOCKED_FUNCTIONS
  }

  /**
   * Codes missing from this table fall back to GENERIC_ERROR; the two transformation codes at the
   * end share RESULT_INVALID_TYPE and INVALID_RULE_INPUT with the locator codes, and the two
   * field-type-inference values are reachable only through the constructor that takes a
   * classification directly.
   */
  private static final Map<ErrorCode, ExpressionErrorCode> errorCodeToExpressionErrorCode =
      ImmutableMap.<ErrorCode, ExpressionErrorCode>builder()
      .put(ErrorCode.SXBR_BATCH_LIMIT_EXCEEDED, ExpressionErrorCode.BATCH_LIMIT_EXCEEDED)
      .put(ErrorCode.SXBR_BLOCKED_FUNCTIONS, ExpressionErrorCode.BLOCKED_FUNCTIONS)
      .put(ErrorCode.SXBR_BLOCKED_FUNCTIONS_RELAXED, ExpressionErrorCode.BLOCKED_FUNCTIONS_RELAXED)
      .put(ErrorCode.SXBR_INVALID_RULE_INPUT, ExpressionErrorCode.INVALID_RULE_INPUT)
      .put(ErrorCode.SXBR_RESULT_INVALID_TYPE, ExpressionErrorCode.RESULT_INVALID_TYPE)
      .put(ErrorCode.SXBR_DUPLICATE_PK_WITHIN_BATCH, ExpressionErrorCode.DUPLICATE_PK_WITHIN_BATCH)
      .put(ErrorCode.SXBR_INTEGRATION_ERROR, ExpressionErrorCode.INTEGRATION_ERROR)
      .put(ErrorCode.SXBR_TRANSFORMATION_BLOCKED_FUNCTIONS, ExpressionErrorCode.TRANSFORMATION_BLOCKED_FUNCTIONS)
      // Source value filter transform errors are reported using the same codes as the locator execution.
      .put(ErrorCode.SXBR_INVALID_TRANSFORMATION_RETURN, ExpressionErrorCode.RESULT_INVALID_TYPE)
      .put(ErrorCode.SXBR_INVALID_TRANSFORMATION_RULE_INPUT, ExpressionErrorCode.INVALID_RULE_INPUT)
      .build();

  private final ExpressionErrorCode expressionErrorCode;
  private final Object[] expressionErrorCodeArguments;

  public SourceExpressionErrorException(final Exception cause) {
    this(cause, ExpressionErrorCode.GENERIC_ERROR);
  }

  /**
   * For example, a cause with SXBR_INVALID_TRANSFORMATION_RETURN is classified
   * RESULT_INVALID_TYPE, while an unlisted code becomes GENERIC_ERROR; the cause is kept either
   * way.
   */
  public SourceExpressionErrorException(final AppianRuntimeException cause) {
    this(
        cause,
        errorCodeToExpressionErrorCode.getOrDefault(cause.getErrorCode(), ExpressionErrorCode.GENERIC_ERROR));
  }

  public SourceExpressionErrorException(
      final ExpressionErrorCode expressionErrorCode,
      final Object... expressionErrorCodeArguments) {
    // The (Exception) cast steers the call to the private constructor instead of back into this
    // overload.
    this((Exception) null, expressionErrorCode, expressionErrorCodeArguments);
  }

  /**
   * Used by subclasses such as the batch wrapper; errorCodeArgs is a plain array so the outer
   * message arguments stay separate from the trailing expression arguments.
   */
  protected SourceExpressionErrorException(
      final Exception cause,
      final ErrorCode errorCode,
      final Object[] errorCodeArgs,
      final ExpressionErrorCode expressionErrorCode,
      final Object... expressionErrorCodeArguments) {
    super(cause, errorCode, errorCodeArgs);
    this.expressionErrorCode = expressionErrorCode;
    this.expressionErrorCodeArguments = expressionErrorCodeArguments;
  }

  private SourceExpressionErrorException(
      final Exception cause,
      final ExpressionErrorCode expressionErrorCode,
      final Object... expressionErrorCodeArguments) {
    // The outer code receives no message arguments here, so expression arguments live only in this
    // class's fields and never reach the base message.
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_EXPRESSION_ERROR);
    this.expressionErrorCode = expressionErrorCode;
    this.expressionErrorCodeArguments = expressionErrorCodeArguments;
  }

  public ExpressionErrorCode getExpressionErrorCode() {
    return expressionErrorCode;
  }

  public Object[] getExpressionErrorCodeArguments() {
    return expressionErrorCodeArguments;
  }
}
