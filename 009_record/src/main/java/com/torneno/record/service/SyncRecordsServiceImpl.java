/*
 * Runs an on-demand sync of specific record rows. It resolves a record type from a UUID or a
 * reference, checks that the type is synced and syncable, and normalises the identifier input. It
 * then records usage metrics and hands the distinct ids to the immediate sync service under a
 * manual-sync load context. sync fixes the order: record type validation precedes identifier
 * parsing, metrics are recorded before the id limit is enforced, and the identifier type check
 * runs only once non-empty ids remain. Every user-facing failure is a SyncRecordsServiceException
 * keyed by one of the bundle constants here.
 */
package com.torneno.record.service;

import com.appian.xbr.SupportsSyncExpression;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.API;
import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.type.CoreTypeLong;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SyncRecordsServiceImpl implements SyncRecordsService {

    /**
     * Limit on identifiers per call. It is counted after getIdentifierArray drops null or empty
     * entries but before duplicates are removed, so 1,001 ids that include repeats are still
     * rejected.
     */
    private static final int MAX_NUM_IDENTIFIERS = 1000;
    private static final LoggerProvider LOG = LoggerProvider.get(SyncRecordsServiceImpl.class);
    /**
     * Metric key per source type. The identifier count goes to the same key plus the suffix below,
     * e.g. smartService.syncRecords.total.database.identifiers.
     */
    protected static final String PRODUCT_METRIC_DATABASE = "smartService.syncRecords.total.database";
    protected static final String PRODUCT_METRIC_SALESFORCE = "smartService.syncRecords.total.salesforce";
    protected static final String PRODUCT_METRIC_OTHER_WEB_SERVICES = "smartService.syncRecords.total.ows";
    protected static final String PRODUCT_METRIC_IDENTIFIERS = ".identifiers";

    /**
     * Keys into the resource bundle named after this class, which SyncRecordsServiceException
     * resolves for the user's locale.
     */
    private static final String ERROR_MAX_IDENTIFIERS = "error.maxIdentifiers";
    private static final String ERROR_INVALID_RECORD_TYPE = "error.invalidRecordType";
    private static final String ERROR_RECORD_TYPE_NOT_SYNCED = "error.recordTypeNotSynced";
    private static final String ERROR_IDENTIFIER_TYPE_MISMATCH = "error.identifierTypeMismatch";
    private static final String ERROR_WRONG_INPUT_TYPE_RECORD_TYPE = "error.wrongInputType.recordType";
    private static final String ERROR_SYNC_EXCEPTION = "error.syncException";
    private static final String ERROR_EMPTY_IDENTIFIERS = "error.emptyIdentifiers";
    private static final String ERROR_MISSING_SYNC_EXPRESSION = "error.missingSyncExpression";
    private static final String ERROR_TRANSFORMATION_SYNC_NODE = "error.transformationSyncExpression";
    private static final String ERROR_SYNC_INVALIDATED = "error.syncInvalidated";

    private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
    private final ImmediateSyncService immediateSyncService;
    private final ServiceContextProvider serviceContextProvider;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;

    public SyncRecordsServiceImpl(ReplicatedRecordTypeLookup replicatedRecordTypeLookup, ImmediateSyncService immediateSyncService,
                                  ServiceContextProvider serviceContextProvider, SourceTableUrnParser sourceTableUrnParser,
                                  SyncedDataValidityHelper syncedDataValidityHelper, ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory) {
        this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
        this.immediateSyncService = immediateSyncService;
        this.serviceContextProvider = serviceContextProvider;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
    }

    /**
     * Returns empty when filtering leaves no ids, so nothing is loaded and the identifier type
     * check is skipped. Otherwise it returns the record type once the updates have been loaded.
     */
    public Optional<SupportsReadOnlyReplicatedRecordType> sync(PortableTypedValue recordTypeReference, PortableTypedValue identifiers, String initiatorUuid, Long processId)
            throws RecordsSmartServiceException {
        String recordTypeUuid = getRecordTypeUuid(recordTypeReference);
        LOG.nonSensitive().debug(ImmediateSyncLoggingString.RECORD_TYPE_RECEIVED, recordTypeUuid);
        // Must follow UUID resolution and precede source validation, which needs the definition's
        // replica flag and source configuration.
        SupportsReadOnlyReplicatedRecordType recordTypeDefinition = getRecordType(recordTypeUuid);
        validateRecordTypeSource(recordTypeDefinition);
        // Empty input throws here, after recording metrics with a zero count, so empty calls are
        // still measured.
        Object[] identifierArray = getIdentifierArray(identifiers, recordTypeDefinition);
        // Runs before getChangedIds enforces the limit, so rejected oversized requests are counted
        // too.
        logProductMetrics(identifierArray, recordTypeDefinition);
        Set<Object> changedIds = getChangedIds(identifierArray);
        LOG.sensitive().debug(String.format("Received ids for immediate sync of record type %s: %s", recordTypeUuid, changedIds));

        if (changedIds.isEmpty()) {
            return Optional.empty();
        }
        // The check uses the declared input type, not the filtered values. For example, a list of
        // text ids against an integer id field fails here.
        validateIdentifierType(identifiers, recordTypeDefinition);
        List<RecordDataLoadUpdate> updates = ImmutableList.of(new RecordDataLoadUpdate(recordTypeDefinition, changedIds));
        ReplicaLoadContext context = getReplicaLoadContext(initiatorUuid, processId);
        RecordUpdateServiceResult serviceResult = immediateSyncService.loadUpdates(updates, context);
        // Only the first exception in the result is surfaced. The record type name is the first
        // message argument, and addCauseToUserMessageArgs appends the cause text after it.
        RecordDataSyncException syncException = serviceResult.getFirstException();
        if (syncException != null) {
            throw new SyncRecordsServiceException.Builder(syncException).userMessage(ERROR_SYNC_EXCEPTION, recordTypeDefinition.getName()).addCauseToUserMessageArgs().build();
        }
        return Optional.of(recordTypeDefinition);
    }

    // Record type input is either the record type UUID or a LiteralObjectReference of a record type
    private String getRecordTypeUuid(PortableTypedValue recordTypeReference) throws SyncRecordsServiceException {
        // Two shapes are accepted. The first is an id reference whose key starts with the record
        // reference prefix; its UUID is decoded from the stored form. The second is a record type
        // reference whose value is the UUID string. Any other prefix, a null value or another type
        // falls through to the wrong-input error, which echoes the raw value.
        Object instanceType = recordTypeReference.getInstanceType();
        if (AppianTypeLong.ID_REFERENCE.equals(instanceType)) {
            String recordTypeReferenceUrn = ((Id) recordTypeReference.getValue()).getOriginalKey();
            if (recordTypeReferenceUrn.startsWith(LiteralObjectReference.RECORD_REFERENCE_PREFIX)) {
                // Extract the UUID of the record type from the stored form of the reference
                LOG.sensitive().debug(String.format("Received record type reference urn for immediate sync: %s", recordTypeReferenceUrn));
                LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty =
                        LiteralObjectReferenceType.RECORD_TYPE_REFERENCE.getDecodedObjectPropertyFromStoredForm(recordTypeReferenceUrn);
                return decodedObjectProperty.getObjectUuid();
            }
        } else if (CoreTypeLong.RECORD_TYPE_REFERENCE.equals(instanceType)) {
            Object recordTypeUuidValue = recordTypeReference.getValue();
            if (recordTypeUuidValue != null) {
                return (String) recordTypeUuidValue;
            }
        }
        throw new SyncRecordsServiceException.Builder(null).userMessage(ERROR_WRONG_INPUT_TYPE_RECORD_TYPE, recordTypeReference.getValue()).build();
    }

    /**
     * Tags the load as a manual immediate sync from the sync-records smart service. The initiator
     * and process id are passed to the builder unchanged.
     */
    private ReplicaLoadContext getReplicaLoadContext(String initiatorUuid, Long processId) {
        return replicaLoadContextBuilderFactory.create()
                .cause(ReplicaLoadCause.MANUAL_IMMEDIATE_SYNC)
                .sourceWriteOrigin(ReplicaSourceWriteOrigin.SMART_SERVICE_SYNC_RECORDS)
                .initiatorUuid(initiatorUuid)
                .processId(processId)
                .build();
    }

    // Convert the input to an array of objects. The input values are either a single id, an array/list of ids, or an array/list of TypedValues of ids
    private Object[] getIdentifierArray(PortableTypedValue identifiers, SupportsReadOnlyReplicatedRecordType recordTypeDefinition) throws SyncRecordsServiceException {
        // The null-or-empty test runs on the unwrapped value before any type-specific casting
        // below.
        if (IsNullOrEmpty.isNullOrEmpty(API.typedValueToValue(identifiers))) {
            logProductMetrics(new Object[0], recordTypeDefinition);
            throw new SyncRecordsServiceException.Builder(null).userMessage(ERROR_EMPTY_IDENTIFIERS).build();
        }
        Object[] identifierArray;
        Long type = identifiers.getInstanceType();
        // Integer and boolean lists arrive as Long values and are narrowed with intValue after
        // nulls are dropped; for example, [5L, null, 7L] becomes [5, 7]. Values beyond int range
        // keep only their low 32 bits.
        if (AppianTypeLong.LIST_OF_INTEGER.equals(type) || AppianTypeLong.LIST_OF_BOOLEAN.equals(type)) {
            Long[] longIds = (Long[]) identifiers.getValue();
            identifierArray = Arrays.stream(longIds)
                    .filter(Objects::nonNull)
                    .map(Long::intValue)
                    .toArray(Integer[]::new);
        } else if (AppianTypeLong.INTEGER.equals(type) || AppianTypeLong.BOOLEAN.equals(type)) {
            // A single integer or boolean is narrowed the same way and wrapped as a one-element
            // array.
            Long longId = (Long) identifiers.getValue();
            identifierArray = new Integer[] {longId.intValue()};
        } else if (AppianTypeLong.LIST_OF_STRING.equals(type)) {
            // Text lists drop both null and empty strings, so ["a", "", "b"] becomes ["a", "b"].
            identifierArray = Arrays.stream((String[]) identifiers.getValue())
                    .filter(id -> !Strings.isNullOrEmpty(id))
                    .toArray(String[]::new);
        } else if (identifiers.getValue() instanceof Object[]) {
            // Any other array value keeps its non-null elements unchanged, including nested arrays
            // such as TypedValue arrays.
            identifierArray = Arrays.stream((Object[]) identifiers.getValue())
                    .filter(Objects::nonNull)
                    .toArray(Object[]::new);
        } else {
            // Anything else, such as a single text value, is wrapped without filtering;
            // getChangedIds removes a null later.
            identifierArray = new Object[] {identifiers.getValue()};
        }
        return identifierArray;
    }

    // Rejects more than MAX_NUM_IDENTIFIERS ids and returns the distinct non-null ids
    private Set<Object> getChangedIds(Object[] identifierArray) throws SyncRecordsServiceException {
        // Both counts in the error text are formatted in the caller's locale, e.g. 1500 becomes
        // 1,500 in US English.
        if (identifierArray.length > MAX_NUM_IDENTIFIERS) {
            Locale locale = serviceContextProvider.get().getLocale();
            NumberFormat numberFormat = NumberFormat.getInstance(locale);
            String arrayLengthFormatted = numberFormat.format(identifierArray.length);
            String maxLengthFormatted = numberFormat.format(MAX_NUM_IDENTIFIERS);
            throw new SyncRecordsServiceException.Builder(null).userMessage(ERROR_MAX_IDENTIFIERS, arrayLengthFormatted, maxLengthFormatted).build();
        }
        // Collecting to a set removes duplicates, so [3, 3, 4] yields {3, 4}. Element equality
        // decides, so Integer 3 and text "3" stay distinct.
        return Arrays.stream(identifierArray).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    // Get the record type definition by UUID
    private SupportsReadOnlyReplicatedRecordType getRecordType(String recordTypeUuid) throws SyncRecordsServiceException {
        // A missing record type and one the caller cannot access produce the same
        // invalid-record-type message; the original exception is kept as the cause.
        try {
            return replicatedRecordTypeLookup.getByUuid_readOnly(recordTypeUuid);
        } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
            throw new SyncRecordsServiceException.Builder(e).userMessage(ERROR_INVALID_RECORD_TYPE, recordTypeUuid).build();
        }
    }

    // Ensure the record type is synced, and that it is in a valid syncable state.
    private void validateRecordTypeSource(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) throws SyncRecordsServiceException {
        // Checks run in this order: replica enabled, synced data still valid, then a sync
        // expression present for expression sources. The first failure throws.
        if (!recordTypeDefinition.getIsReplicaEnabled()) {
            throw new SyncRecordsServiceException.Builder(null).userMessage(ERROR_RECORD_TYPE_NOT_SYNCED, recordTypeDefinition.getName()).build();
        }

        if (!syncedDataValidityHelper.isValid(recordTypeDefinition.getUuid())) {
            throw new SyncRecordsServiceException.Builder(null).userMessage(ERROR_SYNC_INVALIDATED).build();
        }

        ReadOnlyRecordSource sourceConfiguration = recordTypeDefinition.getSourceConfiguration();
        // Only expression sources are parsed into a source table URN; other source types pass
        // without further checks.
        if (RecordSourceType.EXPRESSION.equals(sourceConfiguration.getSourceType())) {
            SourceTableUrn expressionSourceTableUrn = sourceTableUrnParser.parse(sourceConfiguration);
            // Expression sources whose URN does not support sync expressions are accepted without
            // this check.
            if (expressionSourceTableUrn instanceof SupportsSyncExpression) {
                // Ensure syncable expression sources have a sync expression
                if (!((SupportsSyncExpression) expressionSourceTableUrn).getPartialSyncExpressionUuid().isPresent()) {
                    // A transformation subtype gets its own message key; every other expression
                    // subtype uses the missing-sync-expression key.
                    String errorMessageKey = (sourceConfiguration.getSourceSubType() == RecordSourceSubType.TRANSFORMATION ?
                            ERROR_TRANSFORMATION_SYNC_NODE : ERROR_MISSING_SYNC_EXPRESSION);
                    throw new SyncRecordsServiceException.Builder(null).userMessage(errorMessageKey, recordTypeDefinition.getName()).build();
                }
            }
        }
    }

    private void validateIdentifierType(PortableTypedValue identifiers, SupportsReadOnlyReplicatedRecordType recordTypeDefinition) throws SyncRecordsServiceException {
        // Matches a scalar or a list of the record id field's type.
        Type identifiersType = Type.getType(identifiers.getInstanceType());
        Type recordIdType = Type.getType(recordTypeDefinition.getRecordIdSourceField().getType());
        if (!Type.isListOrScalarOf(identifiersType, recordIdType)) {
            Locale locale = serviceContextProvider.get().getLocale();
            // The message names the expected type in list form first and the received type second,
            // both in the caller's locale.
            throw new SyncRecordsServiceException.Builder(null).userMessage(
                    ERROR_IDENTIFIER_TYPE_MISMATCH,
                    TypenameForDisplay.typeToString(recordIdType.listOf(), locale),
                    TypenameForDisplay.typeToString(identifiersType, locale)
            ).build();
        }
    }

    // Log product metrics based on the data source type and number of identifiers in the input
    private void logProductMetrics(Object[] identifierArray, SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // Counts input elements, except when the first element is itself a TypedValue array; then
        // that inner array's length is used. For example, [[tv1, tv2, tv3]] counts 3.
        int numOfIdentifers = identifierArray.length;
        if (identifierArray.length > 0 && identifierArray[0] instanceof TypedValue[]) {
            numOfIdentifers = ((TypedValue[]) identifierArray[0]).length;
        }
        // Each call records one hit under the source's key and the identifier count under that key
        // plus the suffix. Every source other than a database table or connected system is filed
        // under the web-services key.
        RecordSourceType recordSourceType = recordTypeDefinition.getSourceConfiguration().getSourceType();
        if (RecordSourceType.RDBMS_TABLE.equals(recordSourceType)) {
            recordSourceTypeProductMetric(PRODUCT_METRIC_DATABASE);
            recordIdentifiersProductMetric(PRODUCT_METRIC_DATABASE + PRODUCT_METRIC_IDENTIFIERS, numOfIdentifers);
        } else if (RecordSourceType.CONNECTED_SYSTEM.equals(recordSourceType)) {
            recordSourceTypeProductMetric(PRODUCT_METRIC_SALESFORCE);
            recordIdentifiersProductMetric(PRODUCT_METRIC_SALESFORCE + PRODUCT_METRIC_IDENTIFIERS, numOfIdentifers);
        } else {
            recordSourceTypeProductMetric(PRODUCT_METRIC_OTHER_WEB_SERVICES);
            recordIdentifiersProductMetric(PRODUCT_METRIC_OTHER_WEB_SERVICES + PRODUCT_METRIC_IDENTIFIERS, numOfIdentifers);
        }
    }

    @VisibleForTesting
    protected void recordSourceTypeProductMetric(String key) {
        ProductMetricsAggregatedDataCollector.recordData(key);
    }

    @VisibleForTesting
    protected void recordIdentifiersProductMetric(String key, long metric) {
        // The count is widened from int to long for the collector.
        ProductMetricsAggregatedDataCollector.recordData(key, metric);
    }

}
