/*
 * Validates record types whose source type is EXPRESSION by overriding the base synced-source
 * validator so that almost no check reaches a source system. Synced-source and source-filter
 * validation produce nothing, and the table-existence and row-limit checks pass unconditionally.
 * Source-field differences are the one place where the base comparison may run, and only while the
 * field-remapping feature toggle is enabled. canSupport picks this validator by source type.
 * Schema mismatches are narrowed to incompatible types only.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.CriteriaValidatorProvider;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.datasync.error.UnretriableRecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.List;
import java.util.Optional;

public class ExpressionSyncedRecordTypeSourceValidator extends BaseSyncedRecordTypeSourceValidator {
    /**
     * Holds no state of its own; every collaborator is handed to the base class unchanged,
     * including the feature toggle client used by sourceFieldDifferences.
     */
    public ExpressionSyncedRecordTypeSourceValidator(
            SourceTableUrnParser sourceTableUrnParser,
            SourceSystemConnectorFactory<?, ?> connectorFactory,
            SyncConfig syncConfig,
            SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
            CriteriaValidatorProvider criteriaValidatorProvider,
            FeatureToggleClient featureToggleClient
    ) {
        super(
                sourceTableUrnParser,
                connectorFactory,
                syncConfig,
                syncFilterExpressionEvaluator,
                criteriaValidatorProvider,
                featureToggleClient
        );
    }

    /**
     * Accepts every expression-backed record type without inspecting it.
     */
    @Override
    public void validateSyncedSource(SupportsReadOnlyReplicatedRecordType recordType) {
        // No need to validate synced source for Expression
        return;
    }

    /**
     * The filter is never evaluated, so callers always get an empty Optional instead of a parsed
     * LogicalExpression.
     */
    @Override
    public Optional<LogicalExpression<?>> validateSourceFilter(
            Expression sourceFilterExpr,
            SourceSystemConnector<?, ?> connector,
            String recordTableName
    ) {
        // No need to validate source filter for Expression
        return Optional.empty();
    }

    /**
     * Same as the overload without a script context; the supplied context is ignored.
     */
    @Override
    public Optional<LogicalExpression<?>> validateSourceFilter(
            Expression sourceFilterExpr,
            SourceSystemConnector<?, ?> connector,
            String recordTableName,
            AppianScriptContext scriptContext
    ) {
        // No need to validate source filter for Expression
        return Optional.empty();
    }

    /**
     * Returns null rather than an exception instance for every record type, so no unretriable sync
     * error is ever produced here.
     */
    @Override
    public UnretriableRecordDataSyncException validateSyncedSourceWithFieldCaching(
            SupportsReadOnlyReplicatedRecordType recordType
    ) {
        // No need to validate synced source for Expression
        return null;
    }

    @Override
    public SourceFieldDifferences sourceFieldDifferences(
            SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType,
            Optional<List<? extends SourceField>> preFetchedSourceFields
    ) {
        // With the toggle on, the base comparison runs, reusing any pre-fetched fields. With it
        // off, three empty lists build a difference object that reports no added, removed or
        // changed fields, whatever the source holds.
        return featureToggleClient.isFeatureEnabled("ae.records-and-persistence.sxbr-field-remapping")
                ? super.sourceFieldDifferences(readOnlyReplicatedRecordType, preFetchedSourceFields)
                : new SourceFieldDifferences(List.of(), List.of(), List.of());
    }

    /**
     * The connector and table name are ignored, so the existence check never fails for expression
     * sources.
     */
    @Override
    public boolean doesTableExist(
            SourceSystemConnector<?, ?> connector,
            String recordTableName
    ) {
        // No need to check if table exists for expression
        return true;
    }

    @Override
    public boolean canSupport(SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
        // The constant is the receiver, so a null source type yields false instead of throwing.
        // For example, EXPRESSION matches, while RDBMS_TABLE falls to another validator.
        return RecordSourceType.EXPRESSION.equals(readOnlyReplicatedRecordType.getSourceConfiguration().getSourceType());
    }

    @Override
    public boolean underRowLimit(
            SourceSystemConnector<?, ?> connector,
            String recordTableName,
            Optional<LogicalExpression<?>> evaluatedSourceFilter,
            Integer maxNumRows,
            SupportsReadOnlyReplicatedRecordType recordType
    ) {
        // No need to check row limit for expression
        return true;
    }

    @Override
    protected boolean supportsSchemaMismatchType(SchemaMismatchType schemaMismatchType) {
        // Every SchemaMismatchType other than INCOMPATIBLE_TYPE returns false and is not reported
        // for expression sources.
        return SchemaMismatchType.INCOMPATIBLE_TYPE.equals(schemaMismatchType);
    }

    @Override
    protected AppianScriptContext getScriptContextWithBindings(SupportsReadOnlyReplicatedRecordType rt) {
        // Supplies no script context for any record type; base-class code that asks for one
        // receives null.
        return null;
    }
}
