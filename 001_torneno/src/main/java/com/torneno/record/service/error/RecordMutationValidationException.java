/*
 * Exception type that forwards an ErrorCode, its format arguments and, in the second form, a
 * cause, unchanged to the AppianRuntimeException constructors; it adds no state.
 */
package com.torneno.record.service.error;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class RecordMutationValidationException extends AppianRuntimeException {

    public RecordMutationValidationException(ErrorCode errorCode, Object... errorCodeArgs) {
        super(errorCode, errorCodeArgs);
    }

    /**
     * Use this form to keep the failure that triggered it as the cause.
     */
    public RecordMutationValidationException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
        super(cause, errorCode, errorCodeArgs);
    }
}
