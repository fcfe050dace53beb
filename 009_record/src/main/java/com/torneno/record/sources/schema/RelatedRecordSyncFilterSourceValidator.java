/*
 * Validates RDBMS-table record types whose stored sync filter refers to a related record, and only
 * while a feature toggle is enabled. To decide, canSupport checks the toggle and the source type
 * first. It then parses the stored filter and asks the sync filter evaluator whether that filter
 * uses a related-record filter. The evaluation runs in a script context bound to the record type,
 * taken from the injected provider. The base validator gets that same context through
 * getScriptContextWithBindings. Row limits are not enforced for these record types.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.CriteriaValidatorProvider;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Optional;

public class RelatedRecordSyncFilterSourceValidator extends BaseSyncedRecordTypeSourceValidator {

    /**
     * Builds the script contexts used both for this class's support check and by the base class
     * when it evaluates the filter.
     */
    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    public RelatedRecordSyncFilterSourceValidator(
            SourceTableUrnParser sourceTableUrnParser,
            SourceSystemConnectorFactory<?, ?> connectorFactory,
            SyncConfig syncConfig,
            SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
            CriteriaValidatorProvider criteriaValidatorProvider,
            FeatureToggleClient featureToggleClient,
            ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext
    ) {
        super(
                sourceTableUrnParser,
                connectorFactory,
                syncConfig,
                syncFilterExpressionEvaluator,
                criteriaValidatorProvider,
                featureToggleClient
        );
        this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    }

    /**
     * Binds the record type into the context, so filter expressions that refer to the record type
     * can be evaluated against it.
     */
    @Override
    protected AppianScriptContext getScriptContextWithBindings(SupportsReadOnlyReplicatedRecordType rt) {
        return providesRecordSourceFilterEvalContext.getAppianScriptContextWithRecordTypeBinding(rt);
    }

    /**
     * Always returns true, so a related-record filter never fails the row-limit check, whatever
     * maxNumRows is.
     */
    @Override
    public boolean underRowLimit(
            SourceSystemConnector<?, ?> connector,
            String recordTableName,
            Optional<LogicalExpression<?>> evaluatedSourceFilter,
            Integer maxNumRows,
            SupportsReadOnlyReplicatedRecordType recordType
    ) {
        // No row limit is enforced
        return true;
    }

    @Override
    public boolean canSupport(SupportsReadOnlyReplicatedRecordType readOnlyReplicatedRecordType) {
        // The && short-circuits left to right. The stored filter is parsed and evaluated only
        // after the toggle is on and the source is an RDBMS table; other types never reach the
        // evaluator.
        return
            featureToggleClient.isFeatureEnabled("ae.scale-up-sync.relatedRecordSyncFiltersEnabled")
                    && RecordSourceType.RDBMS_TABLE.equals(readOnlyReplicatedRecordType.getSourceConfiguration().getSourceType())
                    && isFilteredByRelatedRecord(readOnlyReplicatedRecordType);
    }

    private boolean isFilteredByRelatedRecord(SupportsReadOnlyReplicatedRecordType recordType) {
        // The filter text is wrapped in its stored transformation state before it is handed to the
        // evaluator.
        Expression expression = Expression.of(
                recordType.getSourceConfiguration().getSourceFilterExpr(),
                ExpressionTransformationState.STORED
        );

        // Uses the same record-type-bound context as the base class, so the support decision and
        // later validation see the same bindings.
        return syncFilterExpressionEvaluator.usesRelatedRecordSyncFilter(
                expression,
                getScriptContextWithBindings(recordType)
        );
    }
}
