/*
 * Concrete validator that evaluates source filters in a context from an injected provider,
 * regardless of record type, and reports through canSupport that it supports no record type.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.CriteriaValidatorProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

public class DefaultSyncedRecordTypeSourceValidator extends BaseSyncedRecordTypeSourceValidator {

    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    public DefaultSyncedRecordTypeSourceValidator(SourceTableUrnParser sourceTableUrnParser, SourceSystemConnectorFactory<?, ?> connectorFactory, SyncConfig syncConfig, SyncFilterExpressionEvaluator syncFilterExpressionEvaluator, CriteriaValidatorProvider criteriaValidatorProvider, FeatureToggleClient featureToggleClient, ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext) {
        super(sourceTableUrnParser, connectorFactory, syncConfig, syncFilterExpressionEvaluator, criteriaValidatorProvider, featureToggleClient);
        this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    }

    @Override
    protected AppianScriptContext getScriptContextWithBindings(SupportsReadOnlyReplicatedRecordType recordType) {
        // The record type, possibly null, is not consulted, so every filter is evaluated in the
        // same provider context.
        return providesRecordSourceFilterEvalContext.getScriptContext();
    }

    @Override
    public boolean canSupport(SupportsReadOnlyReplicatedRecordType recordType) {
        // Returns false for every record type, including null.
        return false;
    }
}
