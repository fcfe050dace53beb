/*
 * Maps failures from an ADS query to runtime exceptions carrying record-type error codes, choosing
 * among them in a fixed order. User-input errors whose code is in ADS_INVALID_SYNC_ERRORS are
 * checked first, then security policy exceptions, then data retrieval codes or a socket timeout
 * cause. The table and column parameters of the exception are mapped back to record types through
 * AdsSyncTableRefs and the resolver given at construction. Anything unmatched, and any exception
 * caught while translating, is logged and the original exception is returned instead.
 */
package com.torneno.record.data;

import com.appian.data.client.AdsException;
import com.appian.data.client.AdsSecurityPolicyException;
import com.appian.data.client.AdsUserInputException;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.ads.AdsSyncTableRefs;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableSet;

import java.net.SocketTimeoutException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RecordQueryAdsExceptionTranslator implements TranslatesAdsExceptions {

  private static final Logger LOG = Logger.getLogger(RecordQueryAdsExceptionTranslator.class);
  /**
   * Parameter keys read through getParam to find the invalid column uuid and the sync table name.
   */
  static final String ADS_ERROR_PARAM_COLUMN = "column";
  static final String ADS_ERROR_PARAM_TABLE = "table";
  static final String ADS_ERROR_INVALID_COLUMN = "APNX-3-1100-024";
  static final String ADS_ERROR_INVALID_JOIN_TARGET = "APNX-3-1000-016";
  static final String ADS_ERROR_INVALID_QUERY_TARGET = "APNX-3-1100-022";
  static final String RECORD_AND_FIELD_NAME_JOIN_CHARACTER = ".";
  /**
   * Membership gates the sync branch in translate, and each of the three codes has its own case in
   * translateInvalidSyncException.
   */
  public static final Set<String> ADS_INVALID_SYNC_ERRORS =
      ImmutableSet.of(ADS_ERROR_INVALID_COLUMN, ADS_ERROR_INVALID_JOIN_TARGET, ADS_ERROR_INVALID_QUERY_TARGET);
  /**
   * Matched for any ADS exception type, not only user-input ones, and wrapped with the original
   * exception kept as cause.
   */
  public static final Set<String> ADS_DATA_RETRIEVAL_ERRORS =
          ImmutableSet.of("APNX-3-1000-0B1", "APNX-3-0000-008");

  private final SupportsReplicatedRecordTypeResolver recordTypeResolver;

  public RecordQueryAdsExceptionTranslator(SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    this.recordTypeResolver = recordTypeResolver;
  }

  /**
   * Attempts to translate an {@link AdsException} into a more useful and user-friendly {@link AppianRuntimeException}
   * to display to the user.
   */
  @Override
  public RuntimeException translate(AdsException exception, SupportsReadOnlyReplicatedRecordType queriedRecordTypeDefinition) {
    // Read outside the try, so a failure here is not caught by the fallback below.
    String errorCode = exception.getCode();
    try {
      // first, check for invalid sync issues.
      if (exception instanceof AdsUserInputException && ADS_INVALID_SYNC_ERRORS.contains(errorCode)) {
        return translateInvalidSyncException((AdsUserInputException) exception, queriedRecordTypeDefinition);
      }
      // check for RLS error
      if (exception instanceof AdsSecurityPolicyException) {
        return translateInvalidSecurityPolicyException((AdsSecurityPolicyException) exception);
      }
      // Reached only when neither earlier branch matched. Only the direct cause is checked for a
      // socket timeout, not deeper causes.
      if (ADS_DATA_RETRIEVAL_ERRORS.contains(errorCode) || exception.getCause() instanceof SocketTimeoutException) {
        return translateDataRetrievalException(exception);
      }
    } catch (Exception e) {
      LOG.error("Exception while translating ADS query exception", e);
    }
    LOG.debug("Propogating unexpected ADS exception", exception);
    return exception;
  }

  private AppianRuntimeException translateInvalidSyncException(
      AdsUserInputException exception, SupportsReadOnlyReplicatedRecordType queriedRecordTypeDefinition) {
    String errorCode = exception.getCode();
    switch (errorCode) {
      case ADS_ERROR_INVALID_COLUMN:
        // A missing table parameter yields an empty string, which is still handed to
        // AdsSyncTableRefs.
        String recordTypeTableName = getTableFromException(exception);
        String recordTypeUuid = AdsSyncTableRefs.getRecordTypeUuid(recordTypeTableName);

        // Column on the queried record type
        if (queriedRecordTypeDefinition.getUuid().equals(recordTypeUuid)) {
          return buildInvalidColumnException(exception, queriedRecordTypeDefinition);
        }

        // Column on another record type, resolved by its uuid
        SupportsReadOnlyReplicatedRecordType recordType = getRecordType(recordTypeUuid);
        if (recordType != null) {
          return buildInvalidColumnException(exception, recordType);
        }

        // Reached when getRecordType returned null because the type was not found or not
        // accessible.
        return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC_GENERIC);
      case ADS_ERROR_INVALID_JOIN_TARGET:
        return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC_RELATED,
            queriedRecordTypeDefinition.getName());
      case ADS_ERROR_INVALID_QUERY_TARGET:
        return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC, queriedRecordTypeDefinition.getName());
      default:
        LOG.error("Received unexpected invalid sync exception", exception);
        return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC_GENERIC);
    }
  }

  private AppianRuntimeException buildInvalidColumnException(
      AdsUserInputException exception, SupportsReadOnlyReplicatedRecordType recordType) {
    // The "column" parameter may be missing from the exception, in which case the uuid is empty.
    String invalidColumnUuid = getInvalidColumnUuidFromException(exception);
    // orElse(null) turns an unknown column uuid, including the empty one, into a null field.
    ReadOnlyRecordSourceField recordField = (ReadOnlyRecordSourceField) recordType.getReadOnlyRecordFieldByUuid(
        invalidColumnUuid).orElse(null);
    // A missing column and an unknown uuid both give an empty name, which selects the less
    // specific invalid-sync error below.
    String invalidColumnName = recordField != null
        ? recordField.getFieldName()
        : "";
    String tableName = recordType.getName();
    if (StringUtils.isNotBlank(invalidColumnName)) {
      // For example, record type "Order" and field "status" give "Order.status" as the second
      // message argument.
      final String fullyQualifiedInvalidColumnName = String.join(RECORD_AND_FIELD_NAME_JOIN_CHARACTER, tableName,
          invalidColumnName);
      return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC_ATTRIBUTE,
          tableName,
          fullyQualifiedInvalidColumnName);
    } else {
      return new AppianRuntimeException(ErrorCode.RECORD_TYPE_INVALID_SYNC, tableName);
    }
  }

  private AppianRuntimeException translateInvalidSecurityPolicyException(AdsSecurityPolicyException exception) {
    LOG.debug("Received RLS exception", exception);
    String recordTypeTableName = getTableFromException(exception);
    String recordTypeUuid = AdsSyncTableRefs.getRecordTypeUuid(recordTypeTableName);
    SupportsReadOnlyReplicatedRecordType recordType = getRecordType(recordTypeUuid);
    // If the record type cannot be resolved, the error is still raised, with a null name argument.
    String recordTypeName = recordType != null
        ? recordType.getName()
        : null;

    return new AppianRuntimeException(ErrorCode.INVALID_RECORD_LEVEL_SECURITY, recordTypeName);
  }

  private AppianRuntimeException translateDataRetrievalException(AdsException e) {
    // Only this branch keeps the ADS exception as the cause; the other branches build new
    // exceptions without it.
    AppianRuntimeException wrappedException = new AppianRuntimeException(e, ErrorCode.RECORD_TYPE_DATA_RETRIEVAL_UNEXPECTED_ERROR);
    LOG.debug("QueryRecordType ADS Exception", wrappedException);
    return wrappedException;
  }

  private String getInvalidColumnUuidFromException(AdsUserInputException exception) {
    try {
      // An IllegalArgumentException from getParam is treated as an absent column and yields an
      // empty uuid.
      String invalidColumn = exception.getParam(ADS_ERROR_PARAM_COLUMN).toString();
      return invalidColumn;
    } catch (IllegalArgumentException e) {
      LOG.debug("Could not retrieve column from AdsUserInputException", e);
      return "";
    }
  }

  private String getTableFromException(AdsException exception) {
    try {
      // Handled the same way as the column lookup: an IllegalArgumentException yields an empty
      // table name.
      String table = exception.getParam(ADS_ERROR_PARAM_TABLE).toString();
      return table;
    } catch (IllegalArgumentException e) {
      LOG.debug("Could not retrieve table uuid from AdsUserInputException", e);
      return "";
    }
  }

  private SupportsReadOnlyReplicatedRecordType getRecordType(String recordTypeUuid) {
    try {
      // Access-denied and not-found both become null so callers fall back to generic errors or a
      // null name; any other resolver failure propagates to the catch in translate.
      return recordTypeResolver.getResolvedRecordTypeDefinition(recordTypeUuid);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      LOG.error(String.format("Could not find record type with uuid %s", recordTypeUuid));
      return null;
    }
  }
}
