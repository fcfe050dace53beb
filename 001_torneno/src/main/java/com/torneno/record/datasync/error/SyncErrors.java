/*
 * Sorts sync error codes into two fixed, unmodifiable sets, one retriable and one unretriable,
 * built once when the class loads. isErrorRetriable returns true only for members of the retriable
 * set. Every other code counts as unretriable, and a code found in neither set is also logged as
 * an error. fromString turns a string back into a code by matching it against the toString of
 * every code in both sets, and falls back to the generic sync error when nothing matches. The
 * unretriable exception base class calls isErrorRetriable to reject retriable codes at
 * construction time.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public final class SyncErrors {
  private static final Logger LOG = Logger.getLogger(SyncErrors.class);

  private SyncErrors() {

  }

  /**
   * Codes for which isErrorRetriable returns true. Adding a code here also makes the
   * UnretriableRecordDataSyncException constructors reject it with IllegalArgumentException.
   */
  private static final Set<ErrorCode> retriableErrorCodes = Collections.unmodifiableSet(Stream.of(
          ErrorCode.RECORD_DATA_SYNC_SOURCE_BATCH_READ_FAILED,
          ErrorCode.RECORD_DATA_SYNC_SOURCE_NO_RESPONSE,
          ErrorCode.RECORD_DATA_SYNC_TARGET_BATCH_WRITE_FAILED,
          ErrorCode.RECORD_DATA_SYNC_TARGET_SYSTEM_FAILURE,
          ErrorCode.RECORD_DATA_SYNC_BINGE_POST_PROCESSING_ERROR)
          .collect(Collectors.toSet()));

  /**
   * Codes known to be unretriable. Membership only suppresses the error log in isErrorRetriable,
   * since anything outside the retriable set is already unretriable. fromString also recognizes
   * only codes listed in one of the two sets.
   */
  private static final Set<ErrorCode> unretriableErrorCodes = Collections.unmodifiableSet(Stream.of(
      ErrorCode.RECORD_DATA_SYNC_GENERIC_ERROR,
      ErrorCode.RECORD_DATA_SYNC_NON_SYNCED_RECORD_TYPE_SOURCE,
      ErrorCode.RECORD_DATA_SYNC_MODEL_CHANGED,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_SCHEMA_MISMATCH,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_BAD_CREDENTIALS,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_EXPRESSION_ERROR,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_EXPRESSION_BATCH_ERROR,
      ErrorCode.RECORD_DATA_SYNC_EXCEEDS_REPLICA_ROW_LIMIT,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_TABLE_NOT_FOUND,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_NOT_FOUND,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_TYPE_MISMATCH,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_PRIMARY_KEY_MISMATCH,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_UNIQUE_CONSTRAINT_MISMATCH,
      ErrorCode.RECORD_DATA_SYNC_TARGET_DISK_FULL,
      ErrorCode.RECORD_DATA_SYNC_TARGET_INVALID_VALUE,
      ErrorCode.RECORD_DATA_SYNC_TARGET_ROW_TOO_BIG,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_GENERIC_ERROR,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_INVALID_VALUE,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_INVALID_VALUE_ZERO_DATE,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_INVALID_VALUE_ZERO_DATE_TIME,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_DATA_NULL_PK,
      ErrorCode.RECORD_DATA_SYNC_TOO_MANY_ROWS_UPDATED,
      ErrorCode.RECORD_DATA_SYNC_INVALID_SOURCE_FILTER,
      ErrorCode.RECORD_DATA_SYNC_EXCEEDS_MAX_SYNC_DURATION,
      ErrorCode.RECORD_DATA_SYNC_NON_UNIQUE_VALUE,
      ErrorCode.RECORD_DATA_SYNC_VALUE_EXCEEDS_LENGTH,
      ErrorCode.RECORD_DATA_SYNC_GET_BY_ID_EXPRESSION_ERROR,
      ErrorCode.RECORD_DATA_SYNC_SOURCE_NOT_FOUND,
      ErrorCode.RECORD_DATA_SYNC_REAPER_EXECUTED,
      ErrorCode.RECORD_DATA_SYNC_UNIQUE_KEY_EXCEPTION,
      ErrorCode.RECORD_DATA_SYNC_ROLLING_SYNC_FIELD_INVALID)
      .collect(Collectors.toSet()));

  public static boolean isErrorRetriable (ErrorCode errorCode) {
    // The retriable set is checked first, so a code placed in both sets would count as retriable.
    if (retriableErrorCodes.contains(errorCode)) {
      return true;
    }
    // A code in neither set, such as a newly added one, still returns false, but only after this
    // error is logged.
    if (!unretriableErrorCodes.contains(errorCode)) {
      LOG.error(String.format("Could not find error code (%s) in retriable/unretriable error codes. Defaulting to unretriable.", errorCode));
    }
    return false;
  }

  public static ErrorCode fromString (String errorCodeStr) {
    // Matching is exact and case-sensitive on toString. For example, a null or unknown string
    // matches nothing and returns RECORD_DATA_SYNC_GENERIC_ERROR.
    return Stream.concat(retriableErrorCodes.stream(), unretriableErrorCodes.stream())
        .filter(errorCode -> errorCode.toString().equals(errorCodeStr))
        .findFirst()
        .orElseGet(() -> {
          // The fallback code is a member of the unretriable set, which is what the log message's
          // "defaulting to unretriable" refers to.
          LOG.error(String.format("Could not find error code (%s) in retriable/unretriable error codes. Defaulting to unretriable.", errorCodeStr));
          return ErrorCode.RECORD_DATA_SYNC_GENERIC_ERROR;
        });
  }
}
