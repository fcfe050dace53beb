/*
 * Unchecked error raised when a semantic search query fails validation. It carries an error code
 * with its arguments and, through the second constructor, an underlying cause.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class SemanticSearchQueryValidationException extends AppianRuntimeException {

    public SemanticSearchQueryValidationException(ErrorCode errorCode, Object... errorCodeArgs) {
        super(errorCode, errorCodeArgs);
    }

    public SemanticSearchQueryValidationException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
        super(cause, errorCode, errorCodeArgs);
    }
}
