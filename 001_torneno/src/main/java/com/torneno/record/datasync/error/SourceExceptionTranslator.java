/*
 * Converts source exceptions into RecordSourceException; by default shouldRetryBatch answers true
 * for any exception.
 */
package com.torneno.record.datasync.error;

import com.torneno.record.data.error.RecordSourceException;

public interface SourceExceptionTranslator {

  RecordSourceException translateSourceException(Exception e);

  default boolean shouldRetryBatch(Exception e) {
    return true;
  }

}
