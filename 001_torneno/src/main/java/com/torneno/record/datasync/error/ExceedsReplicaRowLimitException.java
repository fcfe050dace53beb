/*
 * Unretriable error for exceeding the replica row limit, built with or without a cause and no
 * message arguments.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ExceedsReplicaRowLimitException extends UnretriableRecordDataSyncException {
    public ExceedsReplicaRowLimitException (Exception cause) {
        super(cause, ErrorCode.RECORD_DATA_SYNC_EXCEEDS_REPLICA_ROW_LIMIT);
    }

    public ExceedsReplicaRowLimitException () {
        this(null);
    }
}
