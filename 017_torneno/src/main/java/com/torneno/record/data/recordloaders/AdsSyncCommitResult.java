/*
 * Decides success from one field: no exception means success, and any exception means a retriable
 * failure. Every success is one shared instance with no unretriable types. Failures come only from
 * asRetry, which requires an exception and takes a snapshot of the record types whose updates must
 * be dropped before the next try.
 */
package com.torneno.record.data.recordloaders;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * The outcome of committing a sync transaction to the data service. A failed commit is always
 * retriable; it may name the record types whose updates cannot be retried and must be dropped
 * (and their sync invalidated) before the next attempt.
 */
public final class AdsSyncCommitResult implements SyncCommitResult {
  /**
   * Shared by every success; the constructor is private, so asSuccess is the only way to get a
   * result with a null exception.
   */
  private static final AdsSyncCommitResult SUCCESS = new AdsSyncCommitResult(null, Collections.emptySet());

  private final Exception exception;
  private final Set<String> recordTypesWithUnretriableUpdates;

  private AdsSyncCommitResult(Exception exception, Set<String> recordTypesWithUnretriableUpdates) {
    this.exception = exception;
    this.recordTypesWithUnretriableUpdates = Collections.unmodifiableSet(recordTypesWithUnretriableUpdates);
  }

  public static AdsSyncCommitResult asSuccess() {
    return SUCCESS;
  }

  /**
   * @param exception the commit failure
   * @param recordTypesWithUnretriableUpdates uuids of the record types whose updates must not be
   *     retried; empty to retry everything
   */
  public static AdsSyncCommitResult asRetry(Exception exception, Set<String> recordTypesWithUnretriableUpdates) {
    // Set.copyOf takes a snapshot of the caller's set and throws on null elements. A null set
    // becomes empty, meaning every update may be retried.
    return new AdsSyncCommitResult(Objects.requireNonNull(exception, "exception"),
        recordTypesWithUnretriableUpdates == null ? Collections.emptySet() : Set.copyOf(recordTypesWithUnretriableUpdates));
  }

  @Override
  public boolean wasSuccessful() {
    return exception == null;
  }

  @Override
  public boolean isRetriable() {
    // The exact inverse of wasSuccessful: every failure is retriable, and there is no
    // failed-but-final state.
    return exception != null;
  }

  @Override
  public Exception getException() {
    return exception;
  }

  public Set<String> getRecordTypesWithUnretriableUpdates() {
    return recordTypesWithUnretriableUpdates;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AdsSyncCommitResult)) {
      return false;
    }
    AdsSyncCommitResult that = (AdsSyncCommitResult) o;
    // The exception compares by identity, since Throwable does not override equals, so two
    // failures are equal only if they hold the same exception object.
    return Objects.equals(exception, that.exception)
        && recordTypesWithUnretriableUpdates.equals(that.recordTypesWithUnretriableUpdates);
  }

  @Override
  public int hashCode() {
    return Objects.hash(exception, recordTypesWithUnretriableUpdates);
  }

  @Override
  public String toString() {
    return wasSuccessful() ? "AdsSyncCommitResult[success]"
        : "AdsSyncCommitResult[retry, exception=" + exception + ", unretriable=" + recordTypesWithUnretriableUpdates + "]";
  }
}
