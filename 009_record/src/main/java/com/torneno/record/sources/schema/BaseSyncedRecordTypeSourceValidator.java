/*
 * Checks that a synced record type still matches the source table it replicates. It confirms that
 * the table exists, that each mapped source field is present with a compatible type and matching
 * record-id and uniqueness flags, that the source filter references only usable columns, and that
 * the filtered row count stays within the configured maximum. validateSyncedSource throws on the
 * first failing check, and validateSyncedSourceWithFieldCaching returns the schema or filter error
 * instead of throwing. sourceFieldDifferences collects differences into a report. Each path
 * resolves a connector from the record's source URN, then the table name, then compares the
 * record's field list with the connector's field list. In the two validation methods, schema and
 * filter checks are skipped while a feature toggle is on, and subclasses supply the script context
 * used to evaluate the filter expression.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.CriteriaValidatorProvider;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.FilterValidator;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.ExceedsReplicaRowLimitException;
import com.torneno.record.datasync.error.NonSyncedRecordTypeException;
import com.torneno.record.datasync.error.SourceDataSourceNotFoundException;
import com.torneno.record.datasync.error.SourceFilterInvalidException;
import com.torneno.record.datasync.error.SourceSchemaMismatchException;
import com.torneno.record.datasync.error.SourceTableNotFoundException;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class BaseSyncedRecordTypeSourceValidator implements SyncedRecordTypeSourceValidator {

    private static final Logger LOG = Logger.getLogger(BaseSyncedRecordTypeSourceValidator.class);

    /**
     * Supplies the maximum record count, read on every validateSyncedSource call.
     */
    protected final SyncConfig syncConfig;
    protected final SourceTableUrnParser sourceTableUrnParser;
    protected final SourceSystemConnectorFactory<?, ?> connectorFactory;
    protected final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
    protected final CriteriaValidatorProvider criteriaValidatorProvider;
    /**
     * Consulted on each check through performSyncedRecordTypeSourceValidation, so a change to the
     * toggle takes effect without rebuilding the validator.
     */
    protected final FeatureToggleClient featureToggleClient;

    public BaseSyncedRecordTypeSourceValidator(
            SourceTableUrnParser sourceTableUrnParser,
            SourceSystemConnectorFactory<?, ?> connectorFactory,
            SyncConfig syncConfig,
            SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
            CriteriaValidatorProvider criteriaValidatorProvider,
            FeatureToggleClient featureToggleClient) {
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.connectorFactory = connectorFactory;
        this.syncConfig = syncConfig;
        this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
        this.criteriaValidatorProvider = criteriaValidatorProvider;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Context for evaluating the source filter; validateSyncedSource passes the record type, while
     * the three-argument validateSourceFilter passes null, so implementations must accept null.
     */
    protected abstract AppianScriptContext getScriptContextWithBindings(SupportsReadOnlyReplicatedRecordType recordType);

    /**
     * Counts rows through the connector with the evaluated filter, or with null when the Optional
     * is empty; the limit is inclusive, so with a maximum of 1000 a count of exactly 1000 passes
     * and 1001 fails.
     */
    public boolean underRowLimit(SourceSystemConnector<?,?> connector,
            String tableName,
            Optional<LogicalExpression<?>> evaluatedSourceFilter,
            Integer maxNumRecords,
            SupportsReadOnlyReplicatedRecordType recordType) {
        return connector.getNumRows(tableName, evaluatedSourceFilter.orElse(null)) <=
                maxNumRecords;
    }

    @Override
    public void validateSyncedSource(SupportsReadOnlyReplicatedRecordType recordType) {
        try {
            // Throws NonSyncedRecordTypeException before any connector lookup if replication is
            // off for the record type.
            SourceSystemConnector<?,?> connector = connector(recordType);

            // Fails with SourceTableNotFoundException when the table is absent, so the later steps
            // can assume the table exists.
            String tableName = getTableNameWithExistenceCheck(connector, recordType);
            if(performSyncedRecordTypeSourceValidation()) {
                SourceSchemaMismatchException mismatchException = checkForSchemaMismatch(recordType, connector, tableName);
                if (mismatchException != null) {
                    throw mismatchException;
                }
            }
            ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
            AppianScriptContext context = getScriptContextWithBindings(recordType);
            // The filter is evaluated once here and reused for the row count, so the count uses
            // exactly the criteria that were just validated.
            Optional<LogicalExpression<?>> evaluatedSourceFilter = validateSourceFilter(
                    Expression.of(recordSource.getSourceFilterExpr(),
                            recordSource.getExpressionTransformationState()),
                    connector, tableName, context);
            Integer maxNumRecords = syncConfig.getMaxNumberOfRecords();
            if (!underRowLimit(connector, tableName, evaluatedSourceFilter, maxNumRecords, recordType)) {
                throw new ExceedsReplicaRowLimitException();
            }
        } catch (AppianRuntimeException e) {
            // Missing connected-system or data-source errors become
            // SourceDataSourceNotFoundException wrapping the original; any other coded runtime
            // error is logged at WARN and rethrown unchanged.
            List<ErrorCode> sourceNotFoundErrorCodes = Arrays.asList(
                    ErrorCode.CONNECTED_SYSTEM_NOT_FOUND,
                    ErrorCode.RDBMS_DATA_SOURCE_NOT_FOUND
            );
            if (sourceNotFoundErrorCodes.contains(e.getErrorCode())) {
                throw new SourceDataSourceNotFoundException(e);
            } else {
                LOG.log(Level.WARN, e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            // Anything not caught by the clause above is logged and rethrown as is; precise
            // rethrow lets this compile because the try body declares no checked exceptions.
            LOG.log(Level.WARN, e.getMessage());
            throw e;
        }
    }

    /**
     * Convenience overload that evaluates the filter with the context obtained for a null record
     * type.
     */
    public Optional<LogicalExpression<?>> validateSourceFilter(Expression sourceFilterExpr,
            SourceSystemConnector<?, ?> connector, String tableName) {
        return validateSourceFilter(sourceFilterExpr, connector, tableName,
                getScriptContextWithBindings(null));
    }

    /**
     * Evaluates the expression into an optional logical expression. When validation is enabled, it
     * fetches the table's fields and checks every referenced column, throwing
     * SourceFilterInvalidException with all mismatches found. An empty Optional, meaning no
     * filter, yields no mismatches and is returned as is.
     */
    public Optional<LogicalExpression<?>> validateSourceFilter(Expression sourceFilterExpr,
            SourceSystemConnector<?, ?> connector, String tableName, AppianScriptContext context) {
        Optional<LogicalExpression<?>> evaluatedSourceFilter = syncFilterExpressionEvaluator
                .evaluateSourceFilter(sourceFilterExpr, context);
        if(performSyncedRecordTypeSourceValidation()) {
            List<SourceFilterMismatch> sourceFilterMismatches = sourceFilterMismatches(
                    evaluatedSourceFilter,
                    connector.getFields(tableName)
            );
            if (!sourceFilterMismatches.isEmpty()) {
                throw new SourceFilterInvalidException(sourceFilterMismatches);
            }
        }
        return evaluatedSourceFilter;
    }

    /**
     * Runs the same checks as validateSyncedSource minus the row limit, but returns the failing
     * category as an exception object instead of throwing it. Schema mismatches take precedence
     * over filter mismatches, and null means no problems. Non-synced, table-not-found and
     * evaluation errors still throw.
     */
    @Override
    public UnretriableRecordDataSyncException validateSyncedSourceWithFieldCaching(
            SupportsReadOnlyReplicatedRecordType recordType
    ) {
        SourceSystemConnector<?, ?> connector = connectorWithFieldCaching(recordType);
        // For a caching-capable connector, the table name is parsed from the URN without the
        // existence round trip; otherwise the table must exist or SourceTableNotFoundException is
        // thrown.
        String tableName = connector.supportsFieldCaching() ? parseTableName(recordType) : getTableNameWithExistenceCheck(connector, recordType);
        if(performSyncedRecordTypeSourceValidation()) {
            SourceSchemaMismatchException mismatchException = checkForSchemaMismatch(recordType, connector, tableName);
            if (mismatchException != null) {
                return mismatchException;
            }
        }
        // Only SourceFilterInvalidException is converted into a return value; any other failure
        // from filter evaluation propagates.
        try {
            ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
            validateSourceFilter(
                    Expression.of(recordSource.getSourceFilterExpr(),
                            recordSource.getExpressionTransformationState()),
                    connector,
                    tableName
            );
        } catch (SourceFilterInvalidException e) {
            return e;
        }

        return null;
    }

    /**
     * Builds a report of field mismatches, source columns not mapped on the record type, and
     * filter problems; prefetched fields, when present, avoid a connector lookup. It uses the
     * non-sync comparison, so uniqueness differences are reported in both directions, it does not
     * consult the skip toggle, and filter evaluation failures give an empty filter list rather
     * than an exception.
     */
    public SourceFieldDifferences sourceFieldDifferences(SupportsReadOnlyReplicatedRecordType recordType, Optional<List<? extends SourceField>> preFetchedSourceFields) {
        List<? extends SourceField> sourceFields = sourceFields(preFetchedSourceFields, recordType);
        List<MismatchDetail> mismatchDetails = sourceFieldMismatchDetails(recordType, sourceFields, false);
        return new SourceFieldDifferences(
                sourceFieldMismatches(mismatchDetails),
                unmappedSourceFields(sourceFields, recordType),
                sourceFilterMismatches(sourceFields, recordType)
        );
    }

    /**
     * Overridable existence check used by getTableNameWithExistenceCheck.
     */
    public boolean doesTableExist(SourceSystemConnector<?, ?> connector, String tableName) {
        return connector.doesTableExist(tableName);
    }

    /**
     * Hook that lets subclasses suppress RECORD_ID and UNIQUENESS checks; MISSING and
     * INCOMPATIBLE_TYPE are checked whatever this returns.
     */
    protected boolean supportsSchemaMismatchType(SchemaMismatchType schemaMismatchType) {
        return true;
    }

    /**
     * Returns null when nothing mismatches. Otherwise it returns one exception with a detailed
     * error per mismatch, whose arguments are the record's source field name followed by the
     * detail's extra arguments. For example, an INCOMPATIBLE_TYPE detail with (type name, column
     * type) becomes (field name, type name, column type) under the column-type-mismatch code.
     */
    private SourceSchemaMismatchException checkForSchemaMismatch(SupportsReadOnlyReplicatedRecordType recordType, SourceSystemConnector<?,?> connector, String tableName) {
        List<MismatchDetail> mismatchDetails = sourceFieldMismatchDetailsForSyncValidation(connector, tableName, recordType);
        if (!mismatchDetails.isEmpty()) {
            SourceSchemaMismatchException mismatchException = new SourceSchemaMismatchException();
            mismatchDetails.forEach(mismatchDetail -> {
                Object[] problemArgs = mismatchDetail.getAdditionalArgs();
                // One extra slot at index 0 for the field name; a MISSING detail has no extra
                // arguments, so its array holds only the name.
                Object[] errorCodeArgs = new Object[problemArgs.length + 1];
                errorCodeArgs[0] = mismatchDetail.getRecordSourceField().getSourceFieldName();
                System.arraycopy(problemArgs, 0, errorCodeArgs, 1, problemArgs.length);
                mismatchException.addDetailedError(mismatchDetail.getErrorCode(), errorCodeArgs);
            });
            return mismatchException;
        }
        return null;
    }

    /**
     * Uses sync rules; the refetch and comparison happen at most once more, and whatever the
     * second comparison finds is returned.
     */
    private List<MismatchDetail> sourceFieldMismatchDetailsForSyncValidation(SourceSystemConnector<?,?> connector, String tableName, SupportsReadOnlyReplicatedRecordType recordType) {
        List<? extends SourceField> tableFields = connector.getFields(tableName);
        List<MismatchDetail> mismatchDetails = sourceFieldMismatchDetails(recordType, tableFields, true);
        if (!mismatchDetails.isEmpty()) {
            // If there are any mismatches, refetch the field info as they may no longer be accurate (ex: customer added a new PK)
            connector.removeIfCached(tableName);
            tableFields = connector.getFields(tableName);
            mismatchDetails = sourceFieldMismatchDetails(recordType, tableFields, true);
        }
        return mismatchDetails;
    }

    /**
     * Walks the record's mapped fields, not the table's, so extra table columns are never reported
     * here. Names match exactly and case-sensitively even though sorting ignores case, and
     * Collectors.toMap throws IllegalStateException if the table reports two fields with the same
     * name.
     */
    private List<MismatchDetail> sourceFieldMismatchDetails(SupportsReadOnlyReplicatedRecordType recordType, List<? extends SourceField> sourceFields, boolean isSyncValidation) {
        List<MismatchDetail> mismatchDetails = new ArrayList<>();
        Map<String, SourceField> columnNameToFieldMapping = sourceFields.stream()
                .collect(Collectors.toMap(SourceField::getName, Function.identity()));

        // Sort to report errors deterministically
        recordType.getSourceConfiguration().getSourceFieldsReadOnly().stream()
                .sorted(Comparator.comparing(ReadOnlyRecordSourceField::getSourceFieldName, String.CASE_INSENSITIVE_ORDER))
                .forEach(recordField -> {
            String recordSourceFieldName = recordField.getSourceFieldName();
            // A mapped field with no column of the same name yields MISSING with a null source
            // field, and no further checks run for it.
            if (!columnNameToFieldMapping.containsKey(recordSourceFieldName)) {
                mismatchDetails.add(new MismatchDetail(SchemaMismatchType.MISSING, recordField, null));
            } else {
                SourceField sourceField = columnNameToFieldMapping.get(recordSourceFieldName);
                addSourceFieldMismatchDetails(recordField, sourceField, mismatchDetails, isSyncValidation);
            }
        });
        return mismatchDetails;
    }

    /**
     * Adds up to three details for one mapped field, so a single field can carry type, record-id
     * and uniqueness mismatches together.
     */
    private void addSourceFieldMismatchDetails(
            ReadOnlyRecordSourceField recordField,
            SourceField sourceField,
            List<MismatchDetail> mismatchDetails,
            boolean isSyncValidation
    ) {
        if (!isTypeInterchangeable(recordField, sourceField)) {
            // The namespace prefix is stripped so the message shows the bare type name next to the
            // column's native type.
            mismatchDetails.add(new MismatchDetail(
                    SchemaMismatchType.INCOMPATIBLE_TYPE,
                    recordField,
                    sourceField,
                    recordField.getType().replace("{http://www.appian.com/ae/types/2009}", ""),
                    sourceField.getSourceFieldType()));
        }
        // Record-id must match primary-key status in both directions: a record id on a non-key
        // column, or a key column not marked as record id.
        if (sourceField.isPrimaryKey() != recordField.getIsRecordId()
                && supportsSchemaMismatchType(SchemaMismatchType.RECORD_ID)) {
            mismatchDetails.add(new MismatchDetail(SchemaMismatchType.RECORD_ID,
                    recordField,
                    sourceField,
                    Boolean.valueOf(recordField.getIsRecordId()),
                    Boolean.valueOf(sourceField.isPrimaryKey())
            ));
        }
        // During sync validation, only a field the record marks unique on a non-unique column
        // counts. For example, record unique=false with column unique=true is skipped during sync
        // but reported as UNIQUENESS by sourceFieldDifferences.
        if (sourceField.isUnique() != recordField.getIsUnique()
                && (!isSyncValidation || recordField.getIsUnique())
                && supportsSchemaMismatchType(SchemaMismatchType.UNIQUENESS)) {
            mismatchDetails.add(new MismatchDetail(SchemaMismatchType.UNIQUENESS,
                    recordField,
                    sourceField,
                    Boolean.valueOf(recordField.getIsUnique()),
                    Boolean.valueOf(sourceField.isUnique()
                    )
            ));
        }
    }

    /**
     * Resolves the record field's qualified type name to a type id and checks membership in the
     * column's interchangeable ids, so an exact match with the recommended type is not required.
     */
    private boolean isTypeInterchangeable(ReadOnlyRecordSourceField recordField, SourceField sourceField) {
        return sourceField.getInterchangeableAppianTypeIds().contains(Type.getType(recordField.getType()).getTypeId());
    }

    /**
     * Groups details by record-field identity (==), keeping first-seen order, and each group keeps
     * the source field of its first detail. For example, [A:TYPE, A:RECORD_ID, B:MISSING] becomes
     * [A{TYPE, RECORD_ID}, B{MISSING}].
     */
    private List<SourceFieldMismatch> sourceFieldMismatches(List<MismatchDetail> mismatchDetails) {
        List<SourceFieldMismatch> sourceFieldMismatches = new ArrayList<>();
        mismatchDetails.forEach(mismatchDetail -> {
            ReadOnlyRecordSourceField recordSourceField = mismatchDetail.getRecordSourceField();
            SourceFieldMismatch sourceFieldMismatch = sourceFieldMismatches.stream()
                .filter(mismatch -> mismatch.getRecordSourceField() == recordSourceField)
                .findFirst()
                .orElseGet(() -> {
                    SourceFieldMismatch newMismatch = new SourceFieldMismatch(
                        recordSourceField,
                        mismatchDetail.getSourceField(),
                        new ArrayList<>()
                    );
                    sourceFieldMismatches.add(newMismatch);
                    return newMismatch;
                });
            sourceFieldMismatch.addMismatchType(mismatchDetail.getMismatchType());
        });
        return sourceFieldMismatches;
    }

    /**
     * Source columns whose names match no mapped field, sorted case-insensitively; matching is
     * case-sensitive, so a column differing only in case counts as unmapped.
     */
    private static List<SourceField> unmappedSourceFields(List<? extends SourceField> sourceFields, SupportsReadOnlyReplicatedRecordType recordType) {
        Set<String> currentSourceFieldNames = recordType.getSourceConfiguration()
                .getSourceFieldsReadOnly()
                .stream()
                .map(ReadOnlyRecordSourceField::getSourceFieldName).collect(Collectors.toSet());
        return sourceFields.stream()
                .filter(sourceField -> !currentSourceFieldNames.contains(sourceField.getName()))
                .sorted(Comparator.comparing(SourceField::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * Evaluates the filter without an explicit script context and logs any failure, returning an
     * empty list so a broken filter expression does not stop the rest of the difference report.
     */
    private List<SourceFilterMismatch> sourceFilterMismatches(List<? extends SourceField> sourceFields, SupportsReadOnlyReplicatedRecordType recordType) {
        try {
            return sourceFilterMismatches(
                    evaluatedSourceFilter(recordType),
                    sourceFields
            );
        } catch (Exception e) {
            LOG.warn("Source filter evaluation error", e);
            return Collections.emptyList();
        }
    }

    /**
     * Checks each Filter leaf of the possibly nested expression: a field absent from the source
     * gives a missing entry, and an existing field is checked for operator compatibility. A field
     * referenced by several filters can produce several entries.
     */
    private List<SourceFilterMismatch> sourceFilterMismatches(
            Optional<LogicalExpression<?>> evaluatedLogicalExpression,
            List<? extends SourceField> sourceFields) {
        return evaluatedLogicalExpression.map(logicalExpression -> {
            List<SourceFilterMismatch> sourceFilterMismatches = new ArrayList<>();
            Map<String, SourceField> sourceFieldsByName = sourceFields.stream().collect(
                    Collectors.toMap(SourceField::getName, Function.identity()));
            //we only need to check referenced fields
            List<Filter<?>> filters = LogicalExpressionHelper.nestedConditions(logicalExpression)
                    .filter(criteria -> criteria instanceof Filter)
                    .map(criteria -> (Filter<?>) criteria)
                    .collect(Collectors.toList());
            filters.forEach(filter -> {
                String filterFieldName = filter.getField();
                if (!sourceFieldsByName.containsKey(filterFieldName)) {
                    sourceFilterMismatches.add(SourceFilterMismatch.missing(filter));
                } else {
                    if (isSourceFilterTypeMismatch(filter, sourceFieldsByName.get(filterFieldName))) {
                        sourceFilterMismatches.add(SourceFilterMismatch.incompatibleType(filter, sourceFieldsByName.get(filterFieldName)));
                    }
                }
            });
            return sourceFilterMismatches;
        }).orElseGet(Collections::emptyList);
    }

    /**
     * Validates the filter against the source field's recommended Appian type.
     * A validator error saying the operator cannot be applied to the field means
     * a mismatch and returns true; otherwise it isn't a mismatch and returns false.
     * Any other validator error is rethrown.
     */
    private boolean isSourceFilterTypeMismatch(Filter<?> filter, SourceField sourceField) {
        String filterFieldName = filter.getField();
        FilterOperator filterOperator = filter.getOperator();
        FilterValidator filterValidator = criteriaValidatorProvider.getFilterValidator(filterOperator);
        PortableTypedValue typedValue = Value.valueOf(null, filter.getValue()).toTypedValue();
        // The raw filter value is wrapped as a typed value and rebuilt as a literal filter so the
        // operator's validator can check it against the column's recommended type.
        Filter<?> tvFilter = GenericQuery.GenericBuilder.FilterOpLiteral.filter(filterFieldName, filterOperator, typedValue);
        try {
            filterValidator.validate(tvFilter, Type.typeOf(sourceField.getRecommendedAppianTypeId()), filterFieldName);
            return false;
        } catch (AppianRuntimeException ex) {
            if (ex.getErrorCode() == ErrorCode.QUERY_VALIDATOR_FILTER_CANNOT_APPLY_OPERATOR_TO_FIELD) {
                return true;
            } else {
                throw ex;
            }
        }
    }

    /**
     * Uses the evaluator's overload without a script context, unlike validateSourceFilter.
     */
    private Optional<LogicalExpression<?>> evaluatedSourceFilter(SupportsReadOnlyReplicatedRecordType recordType) {
        ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
        return syncFilterExpressionEvaluator.evaluateSourceFilter(
                Expression.of(recordSource.getSourceFilterExpr(),
                        recordSource.getExpressionTransformationState())
        );
    }

    /**
     * Prefetched fields are used when present; otherwise fields come from a non-caching connector
     * after the same replica and table-existence checks as validation.
     */
    private List<? extends SourceField> sourceFields(Optional<List<? extends SourceField>> sourceFieldsOpt, SupportsReadOnlyReplicatedRecordType recordType) {
        return sourceFieldsOpt.orElseGet(() -> {
            SourceSystemConnector<?,?> connector = connector(recordType);
            String tableName = getTableNameWithExistenceCheck(connector, recordType);
            return connector.getFields(tableName);
        });
    }

    private SourceSystemConnector<?,?> connector(SupportsReadOnlyReplicatedRecordType recordType) {
        return connectorInner(recordType, false);
    }

    private SourceSystemConnector<?,?> connectorWithFieldCaching(SupportsReadOnlyReplicatedRecordType recordType) {
        return connectorInner(recordType, true);
    }

    /**
     * Rejects non-replicated record types first, then picks the connector by source type and by
     * the system key parsed from the source URN. The flag only requests a caching connector, and
     * callers still check supportsFieldCaching.
     */
    private SourceSystemConnector<?,?> connectorInner(SupportsReadOnlyReplicatedRecordType recordType, boolean withFieldCachingIfSupported) {
        if (!recordType.getIsReplicaEnabled()) {
            throw new NonSyncedRecordTypeException();
        }
        ReadOnlyRecordSource recordSource = recordType.getSourceConfiguration();
        RecordSourceType recordSourceType = recordSource.getSourceType();
        String sourceSystemKey = sourceTableUrnParser.parse(recordSource).getSourceSystemKey();
        return withFieldCachingIfSupported
                ? connectorFactory.getWithFieldCaching(recordSourceType, sourceSystemKey)
                : connectorFactory.get(recordSourceType, sourceSystemKey);
    }

    /**
     * Parses the name from the URN and throws SourceTableNotFoundException carrying that name when
     * the table does not exist.
     */
    private String getTableNameWithExistenceCheck(SourceSystemConnector<?,?> connector, SupportsReadOnlyReplicatedRecordType recordType) {
        String tableName = parseTableName(recordType);
        if (!doesTableExist(connector, tableName)) {
            throw new SourceTableNotFoundException(tableName);
        }
        return tableName;
    }

    private String parseTableName(SupportsReadOnlyReplicatedRecordType recordType) {
        SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(recordType.getSourceConfiguration());
        return sourceTableUrn.getTableName();
    }

    /**
     * Validation runs unless the skip toggle is enabled; the toggle is read again on every call.
     */
    private boolean performSyncedRecordTypeSourceValidation() {
        return !this.featureToggleClient.isFeatureEnabled("ae.records-data-sync.skipSyncedRecordTypeSourceValidations");
    }
    /**
     * Pairs one mismatch with its record field, the matching column (null for MISSING), and extra
     * error-message arguments.
     */
    private static final class MismatchDetail {
        /**
         * Maps each of the four listed mismatch types to its error code; getErrorCode returns null
         * for any type not listed.
         */
        private final static Map<SchemaMismatchType, ErrorCode> mismatchToError = (Map<SchemaMismatchType,ErrorCode>) ImmutableMap.of(
                SchemaMismatchType.MISSING, ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_NOT_FOUND,
                SchemaMismatchType.INCOMPATIBLE_TYPE, ErrorCode.RECORD_DATA_SYNC_SOURCE_COLUMN_TYPE_MISMATCH,
                SchemaMismatchType.RECORD_ID, ErrorCode.RECORD_DATA_SYNC_SOURCE_PRIMARY_KEY_MISMATCH,
                SchemaMismatchType.UNIQUENESS, ErrorCode.RECORD_DATA_SYNC_SOURCE_UNIQUE_CONSTRAINT_MISMATCH
        );
        private final SchemaMismatchType mismatchType;
        private final ReadOnlyRecordSourceField recordSourceField;
        private final SourceField sourceField;
        private final Object[] additionalArgs;

        MismatchDetail(SchemaMismatchType mismatchType,
                ReadOnlyRecordSourceField recordSourceField,
                SourceField sourceField,
                Object... additionalArgs) {
            this.mismatchType = mismatchType;
            this.recordSourceField = recordSourceField;
            this.sourceField = sourceField;
            // The varargs array is stored without copying and later placed after the field name by
            // checkForSchemaMismatch.
            this.additionalArgs = additionalArgs;
        }

        public SchemaMismatchType getMismatchType() {
            return mismatchType;
        }

        public ErrorCode getErrorCode() {
            return mismatchToError.get(mismatchType);
        }

        public ReadOnlyRecordSourceField getRecordSourceField() {
            return recordSourceField;
        }

        public SourceField getSourceField() {
            return sourceField;
        }

        public Object[] getAdditionalArgs() {
            return additionalArgs;
        }
    }
}
