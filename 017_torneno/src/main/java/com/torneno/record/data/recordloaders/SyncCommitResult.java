/*
 * Lets sync code inspect any commit outcome through three questions: did it succeed, may it be
 * retried, and what failed.
 */
package com.torneno.record.data.recordloaders;

/**
 * The outcome of committing a {@link SyncTransaction}.
 */
public interface SyncCommitResult {
  boolean wasSuccessful();

  /** Whether a failed commit may be tried again. */
  boolean isRetriable();

  /** The failure of an unsuccessful commit; null on success. */
  Exception getException();
}
