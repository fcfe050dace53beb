/*
 * Unchecked exception for read-your-own-writes failures on records, with an optional cause;
 * callers need not declare it.
 */
package com.torneno.record.replicaupdate;

public class RecordReadYourOwnWritesException extends RuntimeException {
    public RecordReadYourOwnWritesException(String message) {
        super(message);
    }

    public RecordReadYourOwnWritesException(String message, Throwable cause) {
        super(message, cause);
    }
}
