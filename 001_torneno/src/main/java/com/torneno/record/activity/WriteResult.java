/*
 * Holds the outcome of a record write or delete: output record maps, how many records were
 * deleted, and a list of errors, where success means the error list is empty. The static builders
 * fill in each case, using empty outputs or a zero count where they take none. Callers must check
 * isSuccessful before getFirstException or getErrorMessage, which throw IllegalStateException when
 * there are no errors; getErrorMessage localizes the first error and, when there are more, wraps
 * it in a bundle message.
 */
package com.torneno.record.activity;

import com.torneno.core.data.RecordMap;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.util.BundleUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public final class WriteResult {
  /**
   * Derived from this class name, giving resources.com.torneno.record.activity.WriteResult.
   */
  private static final String ERROR_RESOURCE_BUNDLE_NAME = "resources." + WriteResult.class.getName();

  /**
   * Bundle key for the text used when more than one error exists; the first error's message is its
   * only argument.
   */
  private static final String ERROR_MULTIPLE_SYNC_ERRORS = "error.multipleSyncErrors";

  private final List<RecordMap> outputs;
  private final int deletedRecordsCount;
  private final List<Error> errors;

  /**
   * Collections.unmodifiableList gives read-only views rather than copies and throws
   * NullPointerException on a null list, so every builder must pass non-null lists.
   */
  private WriteResult(List<RecordMap> outputs, int deletedRecordsCount, List<Error> errors) {
    this.outputs = Collections.unmodifiableList(outputs);
    this.deletedRecordsCount = deletedRecordsCount;
    this.errors = Collections.unmodifiableList(errors);
  }

  public List<RecordMap> getOutputs() {
    return outputs;
  }

  public boolean isSuccessful() {
    return errors.isEmpty();
  }

  public List<Error> getErrors() {
    return errors;
  }

  public Exception getFirstException() {
    throwIfNoErrors();
    return errors.get(0).getException();
  }

  public String getErrorMessage(Locale locale) {
    throwIfNoErrors();

    String firstErrorMessage = localizedMessage(errors.get(0).getException(), locale);

    // With three errors, only the first message appears, wrapped in the multiple-errors text; the
    // error count itself is not passed to the bundle.
    if (errors.size() > 1) {
      ResourceBundle bundle = BundleUtils.getBundle(ERROR_RESOURCE_BUNDLE_NAME, locale);
      return BundleUtils.getText(bundle, ERROR_MULTIPLE_SYNC_ERRORS, new Object[] { firstErrorMessage });
    } else {
      return firstErrorMessage;
    }
  }

  public int getDeletedRecordsCount() {
    return deletedRecordsCount;
  }

  private void throwIfNoErrors() {
    if (errors.isEmpty()) {
      throw new IllegalStateException("This result has no errors. Check isSuccessful first.");
    }
  }

  /**
   * The two exception types checked first localize to the given locale; any other exception falls
   * back to getLocalizedMessage, which takes no locale.
   */
  private static String localizedMessage(Exception exception, Locale locale) {
    if (exception instanceof AppianException) {
      return ((AppianException) exception).getLocalizedMessage(locale);
    } else if (exception instanceof AppianRuntimeException) {
      return ((AppianRuntimeException) exception).getLocalizedMessage(locale);
    } else {
      return exception.getLocalizedMessage();
    }
  }

  public static WriteResult buildSuccessResultForDeleteActivity(int deletedRecordsCount) {
    // no record maps returned with success (all were deleted)
    return new WriteResult(Collections.emptyList(), deletedRecordsCount, Collections.emptyList());
  }

  public static WriteResult buildSuccessResultForWriteActivity(List<RecordMap> output, int deletedRecordsCount) {
    return new WriteResult(output, deletedRecordsCount, Collections.emptyList());
  }

  /**
   * This is the most general failure builder; the other overloads supply an empty output list or a
   * zero count.
   */
  public static WriteResult buildFailureResult(List<Error> errors, List<RecordMap> output, int deletedRecordsCount) {
    return new WriteResult(output, deletedRecordsCount, errors);
  }

  /** A failed write that deleted nothing; the outputs are the records as given. */
  public static WriteResult buildFailureResult(List<Error> errors, List<RecordMap> output) {
    return new WriteResult(output, 0, errors);
  }

  public static WriteResult buildFailureResult(List<Error> errors, int deletedRecordsCount) {
    return new WriteResult(Collections.emptyList(), deletedRecordsCount, errors);
  }

  /**
   * A single-error failure with no outputs and zero deletions.
   */
  public static WriteResult buildFailureResult(Error error) {
    return new WriteResult(Collections.emptyList(), 0, Collections.singletonList(error));
  }

  /**
   * Represents the errors that can occur during write operations.
   */
  public static class Error {
    private final Exception exception;
    private final List<RecordMap> failedRecordMaps;

    /**
     * Error constructor for an error without failed record maps.
     */
    public Error(Exception exception) {
      this.exception = exception;
      // This is left null rather than empty, so getFailedRecordMaps returns null for errors built
      // this way.
      this.failedRecordMaps = null;
    }

    /**
     * Error constructor for an error with the record maps that failed.
     */
    public Error(Exception exception, List<RecordMap> failedRecordMaps) {
      this.exception = exception;
      this.failedRecordMaps = Collections.unmodifiableList(failedRecordMaps);
    }

    public Exception getException() {
      return exception;
    }

    public List<RecordMap> getFailedRecordMaps() {
      return failedRecordMaps;
    }
  }
}
