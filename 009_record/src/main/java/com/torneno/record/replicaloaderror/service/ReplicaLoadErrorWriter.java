/*
 * Turns data-sync failures and reaper failures into ReplicaLoadErrorImpl records and stores them
 * through ReplicaLoadErrorWriteService. Each public entry point builds ERROR records stamped with
 * the injected clock. Each one then passes its records to writeReplicaLoadError, which tries one
 * write, retries once with truncated causes, and logs if the retry fails too. Cause messages are
 * collected only for a fixed set of source-side exception types.
 */
package com.torneno.record.replicaloaderror.service;

import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.datasync.error.HasDetailedErrors;
import com.torneno.record.datasync.error.PartialSyncExpressionErrorException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceBadCredentialsException;
import com.torneno.record.datasync.error.SourceBatchReadFailedException;
import com.torneno.record.datasync.error.SourceDataSourceNotFoundException;
import com.torneno.record.datasync.error.SourceExpressionErrorException;
import com.torneno.record.datasync.error.SourceGenericDataSyncException;
import com.torneno.record.datasync.error.SourceNoResponseException;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.logging.RecordDataSyncEventWriterLoggingString;
import com.torneno.record.replicaloaderror.ReplicaLoadError;
import com.torneno.record.replicaloaderror.ReplicaLoadErrorImpl;
import com.torneno.record.replicaloaderror.ReplicaLoadErrorType;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReplicaLoadErrorWriter {

  private static final LoggerProvider LOG = LoggerProvider.get(ReplicaLoadErrorWriter.class);

  private final Clock clock;
  private final ReplicaLoadErrorWriteService replicaLoadErrorWriteService;

  public ReplicaLoadErrorWriter(Clock clock,
                                ReplicaLoadErrorWriteService replicaLoadErrorWriteService) {
    this.clock = clock;
    this.replicaLoadErrorWriteService = replicaLoadErrorWriteService;
  }

  /**
   * Overload with no load context and no changed ids, so the errors it writes carry a null
   * processId and null changedIds.
   */
  public List<ReplicaLoadError> createLoadErrors(Long replicaLoadEventId,
                                                 String recordTypeUuid,
                                                 RecordDataSyncException exception) {
    return createLoadErrors(replicaLoadEventId, recordTypeUuid, exception, null, null);
  }

  /**
   * Writes one ERROR record straight from an error code and its arguments, with no causes, process
   * id or changed ids. The stored record, or null after a failed retry, is discarded.
   */
  public void createReaperLoadError(Long replicaLoadEventId,
                                    String recordTypeUuid,
                                    ErrorCode errorCode, Object... errorCodeArgs) {
    writeReplicaLoadError(
        ReplicaLoadErrorImpl.builder()
            .replicaLoadEventId(replicaLoadEventId)
            .recordTypeUuid(recordTypeUuid)
            .errorCode(errorCode.toString())
            .errorMsgParams(errorCodeArgs)
            .timeMs(clock.millis())
            .type(ReplicaLoadErrorType.ERROR)
            .build()
    );
  }

    public List<ReplicaLoadError> createLoadErrors(Long replicaLoadEventId,
                                                   String recordTypeUuid,
                                                   RecordDataSyncException exception,
                                                   ReplicaLoadContext context,
                                                   Set<Object> changedIds) {
      // Stays null, so no causes are recorded, unless the exception is one of the source-side
      // types checked below.
      String[] causingExceptionMessages = null;
      if (exception instanceof SourceGenericDataSyncException ||
          exception instanceof SourceBadCredentialsException ||
          exception instanceof SourceBatchReadFailedException ||
          exception instanceof SourceExpressionErrorException ||
          exception instanceof SourceNoResponseException ||
          exception instanceof PartialSyncExpressionErrorException ||
          exception instanceof SourceDataSourceNotFoundException) {
        causingExceptionMessages = getExclusiveCausingExceptionMessages(exception);
      }

      // Ids are turned into strings with String.valueOf, in the set's iteration order. For
      // example, {42, "abc"} becomes ["42", "abc"]; a null set leaves the field null.
      String[] changedIdsArray = changedIds == null ? null : changedIds.stream().map(String::valueOf).toArray(String[]::new);
      Long processId = context == null ? null : context.getProcessId();
      // An exception that reports detailed errors produces one written record per detailed error.
      // Each record takes that error's code and arguments but shares the causes, process id and
      // changed ids. Each record reads the clock separately, so their times can differ.
      if (exception instanceof HasDetailedErrors && ((HasDetailedErrors)exception).hasDetailedErrors()) {
        HasDetailedErrors hasMultipleErrors = ((HasDetailedErrors) exception);
        // Effectively final copy, because the lambda cannot capture causingExceptionMessages,
        // which is reassigned above.
        String[] causes = causingExceptionMessages;
        return hasMultipleErrors.getDetailedErrors().stream().map(
            (error) -> writeReplicaLoadError(
                ReplicaLoadErrorImpl.builder()
                    .replicaLoadEventId(replicaLoadEventId)
                    .recordTypeUuid(recordTypeUuid)
                    .errorCode(error.getErrorCode().toString())
                    .errorMsgParams(error.getErrorCodeArgs())
                    .causes(causes)
                    .timeMs(clock.millis())
                    .processId(processId)
                    .changedIds(changedIdsArray)
                    .type(ReplicaLoadErrorType.ERROR)
                    .build()
            )
        ).collect(Collectors.toList());
      }

      // Otherwise exactly one record is written, from the exception's own code and arguments. As
      // in the branch above, the list holds null for any record whose write and retry both failed.
      return Collections.singletonList(writeReplicaLoadError(
          ReplicaLoadErrorImpl.builder()
              .replicaLoadEventId(replicaLoadEventId)
              .recordTypeUuid(recordTypeUuid)
              .errorCode(exception.getErrorCode().toString())
              .errorMsgParams(exception.getErrorCodeArguments())
              .causes(causingExceptionMessages)
              .timeMs(clock.millis())
              .processId(processId)
              .changedIds(changedIdsArray)
              .type(ReplicaLoadErrorType.ERROR)
              .build()
      ));
    }

    /**
     * Returns the record actually stored: the original on first success, the truncated copy if
     * only the retry succeeded, or null when both writes throw. No exception reaches the caller.
     */
    private ReplicaLoadErrorImpl writeReplicaLoadError(ReplicaLoadErrorImpl replicaLoadError) {
    try {
      replicaLoadErrorWriteService.create(replicaLoadError);
      return replicaLoadError;
    } catch (Exception e) { // retry once with the causes truncated
      try {
        ReplicaLoadErrorImpl truncatedCausesError = ReplicaLoadErrorImpl.copyWithTruncatedCauses(replicaLoadError);
        replicaLoadErrorWriteService.create(truncatedCausesError);
        return truncatedCausesError;
      } catch (Exception retryException) {
        // Only the retry's exception is logged; the first failure is dropped.
        LOG.nonSensitive().error(retryException, RecordDataSyncEventWriterLoggingString.FAILED_TO_WRITE_TO_SYNC_HISTORY);
      }
    }
    return null;
  }

  private String[] getExclusiveCausingExceptionMessages(Exception exception) {
    // Collect the causes (exclusive from the provided exception) by using ExceptionUtils from apache lang3
    List<Throwable> chain = ExceptionUtils.getThrowableList(exception);
    // getThrowableList puts the exception itself first, so the causes start at index 1. For
    // example, A caused by B("timeout") caused by C("refused") gives ["timeout", "refused"]. An
    // exception with no cause gives an empty array, and null messages stay as null entries.
    List<Throwable> causes = chain.subList(1, chain.size());
    return causes.stream().map(Throwable::getMessage).toArray(String[]::new);
  }

}
