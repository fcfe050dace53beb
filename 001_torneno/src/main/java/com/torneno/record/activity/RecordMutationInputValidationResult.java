/*
 * Carries the record maps from input validation together with an optional exception, and a result
 * is valid exactly when that exception is null. Instances come only from successResult and
 * errorResult.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;

import java.util.Collections;
import java.util.List;

public final class RecordMutationInputValidationResult {
  List<RecordMap> recordMaps;
  Exception validationError;

  private RecordMutationInputValidationResult(List<RecordMap> recordMaps, Exception validationError) {
    this.recordMaps = recordMaps;
    this.validationError = validationError;
  }

  public List<RecordMap> getRecordMaps() {
    // A null list is reported as an empty list, so callers never receive null here.
    return recordMaps != null ? recordMaps : Collections.emptyList();
  }

  public Exception getValidationError() {
    return validationError;
  }

  public boolean isValid() {
    return validationError == null;
  }

  public static RecordMutationInputValidationResult successResult(List<RecordMap> recordMaps) {
    return new RecordMutationInputValidationResult(recordMaps, null);
  }

  public static RecordMutationInputValidationResult errorResult(List<RecordMap> recordMaps, Exception validationError) {
    return new RecordMutationInputValidationResult(recordMaps, validationError);
  }
}
