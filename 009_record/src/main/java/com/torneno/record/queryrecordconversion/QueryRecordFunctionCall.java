/*
 * Represents a function-call node in a query expression tree. setData stores the mapping-function
 * keyword, the child parameter nodes, the custom field and the base record type, and subclasses
 * read them back through the getters. The permission status is found by walking the parameters in
 * order and returning the first one that reports invalid permissions. buildQuerySelectionNode uses
 * that status to choose between a no-op selection and a selection wrapping this tree. setData must
 * run before the permission check or selection building, because both read parameters.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Property;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.selection.NoopQuerySelection;
import com.torneno.record.query.selection.QueryRecordExprTreeSelection;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.cognitect.transit.Keyword;

import java.util.List;

public abstract class QueryRecordFunctionCall extends QueryRecordExprTree {
    private Keyword mappingFunction;
    private List<QueryRecordExprTree> parameters;
    protected SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition;

    protected QueryRecordFunctionCall(
            QueryRecordConversionServices queryRecordConversionServices,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams
    ) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    protected final Keyword getMappingFunction() {
        return mappingFunction;
    }

    protected final List<QueryRecordExprTree> getParameters() {
        return parameters;
    }

    protected SupportsReadOnlyReplicatedRecordType getBaseRecordTypeDefinition() {
        return baseRecordTypeDefinition;
    }

    /**
     * An invalid status from any parameter gives a NoopQuerySelection keyed by the field's uuid
     * and type. Otherwise this tree is wrapped, and the last flag is the negation of
     * isAnalystCustomField, so an analyst custom field passes false.
     */
    public QuerySelectionNode buildQuerySelectionNode(ReadOnlyRecordSourceField customField, boolean isAnalystCustomField) {
        if (hasInvalidPermissionsOnRelationship().hasInvalidPermissions()) {
            return new NoopQuerySelection(customField.getUuid(), customField.getType());
        }
        return new QueryRecordExprTreeSelection(
                customField.getUuid(),
                customField.getType(),
                this,
                !isAnalystCustomField
        );
    }

    /**
     * The cast requires buildQueryFunction to return a Property for this node; any other result
     * throws ClassCastException.
     */
    public Property buildAdsQueryForField(AdsFilterService adsFilterService) {
        return (Property) buildQueryFunction(adsFilterService);
    }

    @Override
    public QueryRecordNodeStatus hasInvalidPermissionsOnRelationship() {
        // Stops at the first invalid child. For example, parameters [valid, invalid field, invalid
        // object] return the second child's field-level status, and the third child is never
        // checked. An empty list falls through to valid.
        for (QueryRecordExprTree parameter : parameters) {
            QueryRecordNodeStatus queryRecordNodeStatus = parameter.hasInvalidPermissionsOnRelationship();
            if (queryRecordNodeStatus.hasInvalidPermissions()) {
                return queryRecordNodeStatus;
            }
        }

        return QueryRecordNodeStatus.valid();
    }

    /**
     * The value argument is ignored. The method returns this so the call can be chained.
     */
    @Override
    protected QueryRecordExprTree setData(
            Value value, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, List<QueryRecordExprTree> queryRecordExprTreeParameters,
            Keyword mappingFunction, ReadOnlyRecordSourceField customField
    ) {
        this.mappingFunction = mappingFunction;
        this.parameters = queryRecordExprTreeParameters;
        this.customField = customField;
        this.baseRecordTypeDefinition = baseRecordTypeDefinition;
        return this;
    }
}
