/*
 * Builds the query function for an aggregation over a related record field. Parameters are
 * positional: 0 is the field reference, 1 is the aggregation function name and 2 is an optional
 * aggregate filter call. buildQueryFunction first checks permissions and resolves the relationship
 * path, then builds any filters. It asks the field reference for a related property carrying those
 * filters and wraps it in the aggregation, flattening it when the path crosses an N-to-many
 * relationship.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Property;
import com.appian.data.client.api.query.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.AggregationFunction;
import com.torneno.core.data.RecordField;
import com.torneno.record.customfields.CustomFieldInsufficientPrivilegesException;
import com.torneno.record.customfields.CustomFieldInsufficientRecordFieldSecurityPrivilegesException;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.cognitect.transit.Keyword;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckReturnValue;

public class AggregateQueryRecordFunctionCall extends QueryRecordFunctionCall {
    public AggregateQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    RecordField getRelatedRecordField() {
        // Assumes parameter 0 is a QueryRecordFieldReference; otherwise the cast throws.
        return ((QueryRecordFieldReference) getQueryRecordFieldReference()).getRecordField();
    }

    AggregationFunction getAggregationFunction() {
        // Parameter 1 is built with a null filter service. Its text must exactly match an
        // AggregationFunction constant name, or valueOf throws IllegalArgumentException.
        return AggregationFunction.valueOf(getParameters().get(1).buildQueryFunction(null).toString());
    }

    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        // Called first so that permission failures surface before any filter or property is built.
        List<RecordRelationshipInfo> relationshipInfoPath = getRelationshipPathOrThrowError();
        // Flattening needs both the inherited shouldFlattenNToMany flag and at least one N-to-many
        // hop, so an empty path never flattens.
        boolean shouldFlatten = shouldFlattenNToMany() && relationshipInfoPath.stream()
                .anyMatch(recordRelationshipInfo -> RelationshipType
                        .isNToMany(recordRelationshipInfo.getRecordRelationship().getRelationshipType()));

        List<AggregationFilter> aggregationFilters = Collections.emptyList();
        // Any other kind of node in position 2 leaves the filter list empty.
        if (getAggregateFilterFunctionCall() instanceof AggregateFilterQueryRecordFunctionCall) {
            aggregationFilters = (List<AggregationFilter>) getAggregateFilterFunctionCall().buildQueryFunction(adsFilterService);
        }

        // The field reference must return a RelatedProp here, or the cast fails.
        Query.RelatedProp relatedProp = (Query.RelatedProp)
                getQueryRecordFieldReference().buildQueryFunctionWithFilters(adsFilterService, aggregationFilters);

        return AdsRecordQueryUtils.wrapFunctionCall(getAggregationFunction(), shouldFlatten ? (Property) Query.Function.flatten(relatedProp) : relatedProp);
    }

    private List<RecordRelationshipInfo> getRelationshipPathOrThrowError() {
        try {
            RecordField relatedRecordField = getRelatedRecordField();
            // Object security is checked before field security, so when both fail the object error
            // wins.
            QueryRecordNodeStatus queryRecordNodeStatus = getQueryRecordFieldReference().hasInvalidPermissionsOnRelationship();
            if (queryRecordNodeStatus.hasInvalidObjectSecurity()) {
                throw new CustomFieldInsufficientPrivilegesException(getBaseRecordTypeDefinition().getUuid());
            } else if (queryRecordNodeStatus.hasInvalidFieldSecurity()) {
                throw new CustomFieldInsufficientRecordFieldSecurityPrivilegesException(getBaseRecordTypeDefinition().getUuid());
            }
            return queryRecordConversionServices
                    .getRecordRelationshipService()
                    .getRelationshipInfoPathWithResolver(relatedRecordField.getRelationshipPath(), getBaseRecordTypeDefinition(),
                                                         queryRecordExprTreeConversionParams.getRecordTypeResolver());
        } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
            // Relationship resolution errors become an invalid-field error naming the related
            // field UUID.
            throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, getRelatedRecordField().getUuid());
        }
    }

    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        // Matched on the keyword's text form, including its leading colon.
        return ":aggregation".equals(mappingFunction.toString());
    }

    private QueryRecordExprTree getQueryRecordFieldReference() {
        return getParameters().get(0);
    }

    @CheckReturnValue
    protected QueryRecordExprTree getAggregateFilterFunctionCall() {
        return getParameters().get(2);
    }
}
