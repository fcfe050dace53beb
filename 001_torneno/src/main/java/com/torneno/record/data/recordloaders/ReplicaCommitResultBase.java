/*
 * Base commit result whose success means only that no exception is stored; subclasses may reassign
 * the protected field.
 */
package com.torneno.record.data.recordloaders;

public class ReplicaCommitResultBase {
    protected Exception exception;

    protected ReplicaCommitResultBase(final Exception exception) {
        this.exception = exception;
    }

    public Exception getException() { return this.exception; }
    public boolean wasSuccessful() { return exception == null; }
}
