/*
 * Validates RDBMS-table record types that are flagged to use the rolling sync limit. It reuses the
 * base validator's checks and changes only two of them. The row-limit check always passes. Filter
 * evaluation gets the provider's plain script context instead of one bound to the record type.
 * canSupport requires both the source type and the rolling-sync flag, so an RDBMS table without
 * the flag is left to other validators.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.CriteriaValidatorProvider;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.systemconnector.SourceSystemConnector;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Optional;

import org.apache.log4j.Logger;

public class RollingSyncRecordTypeSourceValidator extends BaseSyncedRecordTypeSourceValidator {
    private static final Logger LOG = Logger.getLogger(RollingSyncRecordTypeSourceValidator.class);
    /**
     * Supplies the script context returned by getScriptContextWithBindings.
     */
    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    public RollingSyncRecordTypeSourceValidator(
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

    @Override
    protected AppianScriptContext getScriptContextWithBindings(SupportsReadOnlyReplicatedRecordType rt) {
        // The record type argument is ignored, so every record type gets the same unbound context;
        // filters that refer to the record type rely on whatever that context already holds.
        return providesRecordSourceFilterEvalContext.getScriptContext();
    }

    /**
     * Always returns true, so the row limit never rejects a rolling-sync record type, whatever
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
        // Both conditions must hold. The source type is checked first, so the rolling-sync flag is
        // read only for RDBMS tables.
        return
                RecordSourceType.RDBMS_TABLE.equals(readOnlyReplicatedRecordType.getSourceConfiguration().getSourceType())
                        && readOnlyReplicatedRecordType.getUsesRollingSyncLimit();
    }
}
