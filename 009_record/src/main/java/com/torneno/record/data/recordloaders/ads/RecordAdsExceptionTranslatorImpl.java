/*
 * Maps exceptions raised during record data sync onto the RecordDataSyncException types. Each
 * entry point narrows its input in steps. An arbitrary exception is passed through, wrapped as
 * generic, or sent to the ADS branch. That branch picks a result by exception class, and
 * constraint failures are refined further. The refinement uses the error code, the params map in
 * the exception info and, when a record type is known, the record field whose UUID those params
 * name. The large-text-field feature toggle gates both string-column-overflow results.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.AdsUserInputException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.FailureClaimingAdsReservationException;
import com.torneno.record.datasync.error.GenericDataSyncException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.datasync.error.StringColumnMaxSizeExceededException;
import com.torneno.record.datasync.error.StringColumnMaxSizeExceededNoFieldException;
import com.torneno.record.datasync.error.TargetInvalidValueException;
import com.torneno.record.datasync.error.TargetRowTooBigException;
import com.torneno.record.datasync.error.TargetSystemFailureException;
import com.torneno.record.datasync.error.TargetValueTooLongException;
import com.torneno.record.datasync.error.UniqueKeyException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class RecordAdsExceptionTranslatorImpl implements RecordAdsExceptionTranslator {

    /**
     * Compared with Integer.equals, so the params limit only matches when it is an Integer of this
     * value; a Long of the same value never matches.
     */
    private static final Integer XL_TEXT_LIMIT_PARAM = 64000;
    private static final String SIZE_CONSTRAINT_EXCEEDED_ADS_ERROR_CODE = "APNX-3-5000-002";
    private static final String LONG_TEXT_ADS_ERROR_CODE = "APNX-3-5000-004";
    /**
     * Any of these codes marks a unique-key violation; such errors take the field from uniqueKey
     * and the offending values from ukValues.
     */
    private static final List<String> ADS_UNIQUE_CONSTRAINT_ERROR_CODES = List.of("APNX-3-5000-006", "APNX-3-5000-005", "APNX-3-5000-007");
    private final FeatureToggleClient featureToggleClient;

    public RecordAdsExceptionTranslatorImpl(FeatureToggleClient featureToggleClient) {
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public RecordDataSyncException translateException(Exception e) {
        return translateException(e, null);
    }

    @Override
    public RecordDataSyncException translateException(Exception e, SupportsReadOnlyReplicatedRecordType recordType) {
        // Already translated exceptions come back unchanged, so a second translation keeps the
        // original type.
        if (e instanceof RecordDataSyncException) {
            return (RecordDataSyncException) e;
        } else if (e instanceof AdsException) {
            return translateAdsException((AdsException) e, recordType);
        } else {
            return new GenericDataSyncException(e);
        }
    }

    /**
     * Picks the first record type whose UUID is a prefix of the params table name. With no table
     * name or no prefix match, translation goes on with no record type, so field-specific results
     * fall back to their no-field forms. recordTypes is only read once a table name is found, and
     * if several types match, the set's stream order decides.
     */
    public RecordDataSyncException translateAdsException(AdsException e, Set<SupportsReadOnlyReplicatedRecordType> recordTypes) {
        Map<String, Object> params = getErrorParams(e);
        String tableName = params != null ? (String) params.get("table") : null;
        if (tableName == null) {
            return translateAdsException(e);
        }

        return recordTypes.stream()
                .filter(recordType -> tableName.startsWith(recordType.getUuid()))
                .findFirst()
                .map(recordType -> translateAdsException(e, recordType))
                .orElseGet(() -> translateAdsException(e));
    }

    public RecordDataSyncException translateAdsException(AdsException e) {
        // The cast makes the null resolve to the single-record-type overload instead of the Set
        // one.
        return translateAdsException(e, (SupportsReadOnlyReplicatedRecordType)null);
    }

    /**
     * Checks run top to bottom and the first match wins. The error code is only compared for ADS
     * exceptions of none of the listed classes, and any other exception becomes a target system
     * failure.
     */
    public RecordDataSyncException translateAdsException(AdsException e, SupportsReadOnlyReplicatedRecordType recordType) {
        if (e instanceof AdsRequestTooLargeException) {
            return new TargetRowTooBigException(e);
        } else if (e instanceof AdsMergeConflictException || e instanceof AdsUserInputException) {
            return new GenericDataSyncException(e);
        } else if (e instanceof AdsConstraintException) {
            return translateConstraintException((AdsConstraintException) e, recordType);
        } else if ("APNX-3-0000-02C".equals(e.getCode())) {
            return new FailureClaimingAdsReservationException(e);
        } else {
            return new TargetSystemFailureException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private RecordDataSyncException translateConstraintException(AdsConstraintException e, SupportsReadOnlyReplicatedRecordType recordType) {

        String errorCode = e.getCode();
        boolean isUniqueConstraintError = ADS_UNIQUE_CONSTRAINT_ERROR_CODES.contains(errorCode);
        // Looked up first because every field-specific result below needs its name; a missing
        // record type or params map gives empty.
        Optional<ReadOnlyRecordSourceField> affectedField = getAffectedField(e, recordType, isUniqueConstraintError);
        // With a field, a code matching none of these cases falls through to the handling below.
        // The long-text code does the same while the toggle is off.
        if (affectedField.isPresent()) {
            if (SIZE_CONSTRAINT_EXCEEDED_ADS_ERROR_CODE.equals(errorCode)) {
                return new TargetValueTooLongException(e, affectedField.get().getFieldName());
            }
            if (featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field") && LONG_TEXT_ADS_ERROR_CODE.equals(errorCode)) {
                return new StringColumnMaxSizeExceededException(e, affectedField.get().getFieldName());
            }
            if (isUniqueConstraintError) {
                return new UniqueKeyException(e, affectedField.get().getFieldName(), getUniqueConstraintFailureValue(e));
            }
        } else if (isUniqueConstraintError) {
            return new UniqueKeyException(e, "<unknown>", getUniqueConstraintFailureValue(e));
        }

        // Without a matching field, the size limit reported by ADS tells whether an XL text column overflowed
        if (featureToggleClient.isFeatureEnabled("ae.insights-and-data-exploration.large-text-field")
                && SIZE_CONSTRAINT_EXCEEDED_ADS_ERROR_CODE.equals(errorCode)
                && limitParamIsForXLText(e)) {
            return new StringColumnMaxSizeExceededNoFieldException(e);
        } else {
            return new TargetInvalidValueException(e);
        }
    }

    private boolean limitParamIsForXLText(AdsConstraintException e) {
        // True only when params exist and their limit equals XL_TEXT_LIMIT_PARAM; a missing params
        // map or limit gives false.
        Map<String, Object> errorParams = (Map<String, Object>) e.getInfo().get("params");
        return errorParams != null && XL_TEXT_LIMIT_PARAM.equals(errorParams.get("limit"));
    }

    @SuppressWarnings("unchecked")
    private Optional<ReadOnlyRecordSourceField> getAffectedField(AdsConstraintException e, SupportsReadOnlyReplicatedRecordType recordType, boolean isUniqueConstraintError) {
        Map<String, Object> errorParams = (Map<String, Object>) e.getInfo().get("params");
        if (errorParams == null || recordType == null) {
            return Optional.empty();
        }

        // flatMap turns a UUID the record type does not know into empty, which callers treat like
        // having no field.
        return getAffectedFieldUuid(errorParams, isUniqueConstraintError)
                .flatMap(recordType::getReadOnlyRecordFieldByUuid);
    }

    private Optional<String> getAffectedFieldUuid(Map<String, Object> errorParams, boolean isUniqueConstraintError) {
        // For unique errors uniqueKey wins over column, and other codes use column only. For
        // example, params {uniqueKey: k, column: c} give k for a unique code and c otherwise.
        if (isUniqueConstraintError && errorParams.containsKey("uniqueKey")) {
            return Optional.of((String)errorParams.get("uniqueKey"));
        }
        if (errorParams.containsKey("column")) {
            return Optional.of((String) errorParams.get("column"));
        }
        return Optional.empty();
    }

    private String getUniqueConstraintFailureValue(AdsConstraintException e) {
        Map<String, Object> errorParams = getErrorParams(e);
        // Renders ukValues with toString, so unique errors are expected to carry a params map
        // holding that entry.
        return errorParams.get("ukValues").toString();
    }

    private Map<String, Object> getErrorParams(AdsException e) {
        // Unchecked cast of the info's params entry; it is null when the info map has no params
        // key.
        return (Map<String, Object>) e.getInfo().get("params");
    }

}
