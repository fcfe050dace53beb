package com.torneno.record.datasync.error;

/**
 * A marker interface for exceptions that represent an expression error during partial sync.
 */
public interface PartialSyncExpressionErrorException {
}
