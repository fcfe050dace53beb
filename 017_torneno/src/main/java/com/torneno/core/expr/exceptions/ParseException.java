/*
 * Reports expression text that fails to parse under the invalid-expression error code; the problem
 * text gains its position, so "Unexpected token" at 7 reads "Unexpected token at position 7".
 */
package com.torneno.core.expr.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** Expression text that does not parse ({@link ErrorCode#EXPRESSION_INVALID}, with the text and the problem). */
public class ParseException extends AppianRuntimeException {
  public ParseException(String expression, String problem, int position) {
    super(ErrorCode.EXPRESSION_INVALID, expression, problem + " at position " + position);
  }
}
