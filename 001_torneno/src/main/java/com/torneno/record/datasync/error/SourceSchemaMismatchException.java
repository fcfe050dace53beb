package com.torneno.record.datasync.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when a replica is expected to exist but the record field schema in AE differs from the schema of the source table fields to which they have been mapped.
 */
public class SourceSchemaMismatchException extends UnretriableRecordDataSyncException implements HasDetailedErrors {

  private final List<DetailedError> detailedErrors = new ArrayList<>();

  public SourceSchemaMismatchException(final Exception cause) {
    super(cause, ErrorCode.RECORD_DATA_SYNC_SOURCE_SCHEMA_MISMATCH);
  }

  public SourceSchemaMismatchException() {
    this(null);
  }

  /**
   * Entries are appended in call order. Duplicates are kept.
   */
  public void addDetailedError(final ErrorCode errorCode, final Object... errorCodeArgs) {
    detailedErrors.add(new DetailedError(errorCode, errorCodeArgs));
  }

  @Override
  public List<DetailedError> getDetailedErrors() {
    // A read-only view that still shows later additions. Writing to it throws
    // UnsupportedOperationException.
    return Collections.unmodifiableList(detailedErrors);
  }

}
