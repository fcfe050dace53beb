package com.torneno.record.service.error;

import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Error indicating that the record data has raised some sort of data integrity violation during the mutation.
 */
public class RecordMutationDataIntegrityViolationException extends RecordSourceWriteException {
    /**
     * The error code is always the data integrity violation code. The args fill that code's
     * message, and cause keeps the underlying failure.
     */
    public RecordMutationDataIntegrityViolationException(Exception cause, Object... errorCodeArgs) {
        super(cause, ErrorCode.RECORD_WRITE_DATA_INTEGRITY_VIOLATION, errorCodeArgs);
    }
}
