/*
 * Unretriable error for out-of-range source values that collects DetailedError entries after
 * construction, so a caller can create it, add each offending value's code and arguments, then
 * throw.
 */
package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Thrown where a source row has invalid values (i.e. outside the allowed range).
 */
public class SourceInvalidValueException extends UnretriableRecordDataSyncException implements HasDetailedErrors {

  private final List<DetailedError> detailedErrors = new ArrayList<>();

  public SourceInvalidValueException() {
    this(null);
  }

  public SourceInvalidValueException(Exception cause) {
    this(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_INVALID_VALUE);
  }

  public SourceInvalidValueException(Exception cause, ErrorCode errorCode) {
    super(cause, errorCode);
  }

  /**
   * Returns the live list, so entries added later are visible to earlier callers.
   */
  @Override
  public List<DetailedError> getDetailedErrors() {
    return detailedErrors;
  }

  public void addDetailedError(final ErrorCode errorCode, final Object... errorCodeArgs) {
    detailedErrors.add(new DetailedError(errorCode, errorCodeArgs));
  }
}
