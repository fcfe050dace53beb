/*
 * Application runtime exception for record source errors that can be tagged afterwards with the
 * source and its type name. Until the setter runs, both getters return empty Optionals.
 */
package com.torneno.record.data.error;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

@SuppressFBWarnings("EQ_DOESNT_OVERRIDE_EQUALS")
public class RecordSourceException extends AppianRuntimeException {

  private ReadOnlyRecordSource recordSource;
  private String sourceTypeName;

  public RecordSourceException(ErrorCode error, Object... errorCodeArgs) {
    super(error, errorCodeArgs);
  }

  public RecordSourceException(Throwable cause, ErrorCode error, Object... errorCodeArgs) {
    super(cause, error, errorCodeArgs);
  }

  /**
   * Runs after construction, so the source is not part of the error-code arguments; calling it
   * again replaces both values.
   */
  public void setRecordSource(ReadOnlyRecordSource recordSource, String sourceTypeName) {
    this.recordSource = recordSource;
    this.sourceTypeName = sourceTypeName;
  }

  public Optional<ReadOnlyRecordSource> getRecordSource() {
    return Optional.ofNullable(recordSource);
  }

  public Optional<String> getSourceTypeName() {
    return Optional.ofNullable(sourceTypeName);
  }
}
