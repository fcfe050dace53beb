/*
 * Marks record-source failures raised during write operations, passing the cause, error code and
 * code arguments straight to the parent exception without adding any state of its own.
 */
package com.torneno.record.data.persist.error;

import com.torneno.record.data.error.RecordSourceException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A specialized {@link RecordSourceException} for write operations.
 */
public class RecordSourceWriteException extends RecordSourceException {
    public RecordSourceWriteException(final Throwable cause, final ErrorCode errorCode, final Object ... errorCodeArgs) {
        super(cause, errorCode, errorCodeArgs);
    }

    /**
     * For write failures detected directly, with no underlying exception to wrap.
     */
    public RecordSourceWriteException(final ErrorCode errorCode, final Object ... errorCodeArgs) {
        super(errorCode, errorCodeArgs);
    }
}
