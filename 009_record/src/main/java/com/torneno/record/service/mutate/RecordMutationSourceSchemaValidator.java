package com.torneno.record.service.mutate;

import com.torneno.record.data.persist.error.RecordSourceWriteException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.datasync.error.SourceTableNotFoundException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.error.RecordMutationSchemaMismatchTranslator;
import com.torneno.record.service.error.RecordMutationSchemaMismatchValidationException;
import com.torneno.record.sources.schema.SyncedRecordTypeSourceValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Class to validate source table names and table schema given a set of record types.
 *
 */
public final class RecordMutationSourceSchemaValidator {

  /**
   * Static helpers only; never instantiated.
   */
  private RecordMutationSourceSchemaValidator() {
  }

  /**
   * Validates source table names and table schema given a list of record types.
   * Schema mismatches are added to the thrown schema mismatch exception; if none is found,
   * the given exception is translated and thrown.
   */
  public static void checkForSchemaMismatch(SyncedRecordTypeValidationSupplier syncedRecordTypeSourceValidatorSupplier,
                                            List<SupportsReadOnlyReplicatedRecordType> recordTypes, RuntimeException exception) {

    // Record types are checked in list order, and the first failing one ends the method. The given
    // exception is translated only when every record type validates. An empty list goes straight
    // to translation.
    for (SupportsReadOnlyReplicatedRecordType recordType : recordTypes) {
      try {
        SyncedRecordTypeSourceValidator syncedRecordTypeSourceValidator = syncedRecordTypeSourceValidatorSupplier.getSyncedRecordTypeSourceValidator(recordType);
        syncedRecordTypeSourceValidator.validateSyncedSource(recordType);
      } catch (SourceSchemaMismatchException e) {
        RecordMutationSchemaMismatchValidationException schemaMismatchValidationException = new RecordMutationSchemaMismatchValidationException();
        e.getDetailedErrors().forEach(detailedError -> {
          ErrorCode translatedErrorCode = RecordMutationSchemaMismatchTranslator.translateSchemaMismatchException(detailedError.getErrorCode());
          // Detailed errors with no translation are dropped, so the thrown exception may carry no
          // error codes at all.
          if (translatedErrorCode != null) {
            schemaMismatchValidationException.addErrorCode(translatedErrorCode, detailedError.getErrorCodeArgs());
          }
        });
        throw schemaMismatchValidationException;
      } catch (SourceTableNotFoundException e) {
        RecordMutationSchemaMismatchValidationException schemaMismatchValidationException = new RecordMutationSchemaMismatchValidationException(e, ErrorCode.RECORD_MUTATION_TABLE_NOT_FOUND, e.getErrorCodeArguments());
        // The table-not-found code is both the primary code and an entry in the added error list.
        schemaMismatchValidationException.addErrorCode(ErrorCode.RECORD_MUTATION_TABLE_NOT_FOUND, e.getErrorCodeArguments());
        throw schemaMismatchValidationException;
      } catch (Exception e) {
        // Any other validator failure becomes a generic write error carrying the root cause's
        // message.
        throw new RecordSourceWriteException(e, ErrorCode.RECORD_WRITE_SOURCE_GENERIC_ERROR, getRootCauseMsg(e));
      }
    }
    // Reached only when no schema problem was found. This method never returns normally.
    throw translateToSourceWriteException(exception);
  }

  /**
   * This function translates a generic exception into a RecordSourceWriteException, using its underlying exception when available.
   * <br/>
   * These errors are the following: -Source has no response -Source has bad credentials -Other
   *
   * Note: the caller is responsible for throwing the returned exception
   */
  public static RecordSourceWriteException translateToSourceWriteException(Exception exception) {
    // Only the no-response and bad-credentials sync codes get specific write errors, and those
    // wrap the sync exception's cause. Any other sync code falls through to the generic error.
    if (exception instanceof RecordDataSyncException) {
      RecordDataSyncException syncException = (RecordDataSyncException) exception;
      ErrorCode errorCode = syncException.getErrorCode();
      Throwable exceptionCause = syncException.getCause();

      if (ErrorCode.RECORD_DATA_SYNC_SOURCE_NO_RESPONSE.equals(errorCode)) {
        return new RecordSourceWriteException(exceptionCause, ErrorCode.RECORD_WRITE_SOURCE_NO_RESPONSE, getRootCauseMsg(exception));
      } else if (ErrorCode.RECORD_DATA_SYNC_SOURCE_BAD_CREDENTIALS.equals(errorCode)) {
        return new RecordSourceWriteException(exceptionCause, ErrorCode.RECORD_WRITE_SOURCE_BAD_CREDENTIALS, getRootCauseMsg(exception));
      }
    } else if (exception instanceof RecordSourceWriteException) {
      // Already the target type, so it is returned unchanged rather than wrapped again.
      return (RecordSourceWriteException) exception;
    }
    return new RecordSourceWriteException(exception, ErrorCode.RECORD_WRITE_SOURCE_GENERIC_ERROR, getRootCauseMsg(exception));
  }

  private static String getRootCauseMsg(Exception exception) {
    // Uses the message of the deepest cause, which may be null.
    return ExceptionUtils.getRootCause(exception).getMessage();
  }
}
