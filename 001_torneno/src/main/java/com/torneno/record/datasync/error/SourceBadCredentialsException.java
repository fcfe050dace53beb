package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when a bad authentication response is received, translating it to a bad credentials exception.
 */
public class SourceBadCredentialsException extends UnretriableRecordDataSyncException {
    /**
     * Unretriable. The original authentication failure is kept as the cause.
     */
    public SourceBadCredentialsException(final Exception cause) {
        super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_BAD_CREDENTIALS);
    }

}
