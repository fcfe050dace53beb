/*
 * Turns an aggregation-filter value inside a query-time custom field into validated query filter
 * beans for an aggregate. setData must run first: it wraps the value, stores the base record type
 * and custom field, and works out the target record type UUID once. buildQueryFunction and
 * hasInvalidPermissionsOnRelationship then run the same validation through
 * getValidatedAggregationFilterBeans. The first throws on privilege failures, while the second
 * reports them as a node status.
 */
package com.torneno.record.queryrecordconversion;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AggregationFilterConstants;
import com.torneno.record.customfields.CustomFieldInsufficientPrivilegesException;
import com.torneno.record.customfields.CustomFieldInsufficientRecordFieldSecurityPrivilegesException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.validation.QueryFilterFieldValidationException;
import com.torneno.record.query.validation.QueryFilterFieldValidator;
import com.torneno.record.query.validation.QueryTimeCustomFieldFilterFieldValidator;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.AggregationFilter;
import com.cognitect.transit.Keyword;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class AggregateFilterQueryRecordFunctionCall extends QueryRecordFunctionCall {
    /**
     * Built from the value passed to setData and null until then. It is used for validation,
     * equality and hashing.
     */
    private AggregationFilter aggregationFilter;
    /**
     * Resolved once in setData. It stays empty when the relationship path cannot be resolved, and
     * validation then runs against that empty value.
     */
    private String targetRecordTypeUuid;
    private static final Logger LOG = Logger.getLogger(AggregateFilterQueryRecordFunctionCall.class);

    public AggregateFilterQueryRecordFunctionCall(QueryRecordConversionServices queryRecordConversionServices, QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
    }

    /**
     * Returns a List of query AggregationFilter beans, which AggregateQueryRecordFunctionCall
     * hands to the field reference together with the related property. The filter service argument
     * is not used here.
     */
    @Override
    public Object buildQueryFunction(AdsFilterService adsFilterService) {
        try {
            return getValidatedAggregationFilterBeans(customField.getFieldName());
        } catch (QueryFilterFieldValidationException e) {
            // Object-level privilege failures are checked before field-level security ones. Both
            // exceptions carry the base record type UUID, not the target one.
            if (filterFieldHasInsufficientPrivileges(e)) {
                throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeDefinition.getUuid());
            }
            if (filterFieldHasInsufficientFieldPrivileges(e)) {
                throw new CustomFieldInsufficientRecordFieldSecurityPrivilegesException(baseRecordTypeDefinition.getUuid());
            }
            // Any other validation error code is wrapped without an error code of its own.
            throw new AppianRuntimeException(e);
        } catch (AppianException e) {
            // Conversion failures outside validation carry the custom field name with the
            // evaluation error code.
            throw new AppianRuntimeException(e, ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, customField.getFieldName());
        }
    }

    /**
     * Only value, baseRecordTypeDefinition and customField are used here; the property list and
     * the mapping function are ignored.
     */
    @Override
    protected QueryRecordExprTree setData(Value value, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition, List<QueryRecordExprTree> queryRecordPropertyExprList,
                                          Keyword mappingFunction, ReadOnlyRecordSourceField customField) {
        aggregationFilter = new AggregationFilter(value);
        this.baseRecordTypeDefinition = baseRecordTypeDefinition;
        this.customField = customField;
        // Must follow construction of the filter, since the lookup reads the filter's target UUID
        // and relationship path. The result scopes every later validation.
        this.targetRecordTypeUuid = getTargetRecordTypeUuidFromRelationship(aggregationFilter, this.baseRecordTypeDefinition);

        return this;
    }

    @Override
    protected boolean handles(Object value, Keyword mappingFunction) {
        // Assumes the value is a Record, so any other object throws ClassCastException. The match
        // is by type id against the AggregationFilter CDT type.
        Type functionType = ((com.torneno.core.data.Record) value).getType();
        return Type.getType(AggregationFilterConstants.QNAME).getTypeId().equals(functionType.getTypeId());
    }

    /**
     * Runs the full validation only to classify its failures. Insufficient object privileges map
     * to invalidObjectPermissions and field-security failures map to invalidFieldPermissions, each
     * logged at debug level.
     */
    @Override
    public QueryRecordNodeStatus hasInvalidPermissionsOnRelationship() {
        try {
            getValidatedAggregationFilterBeans(customField.getFieldName());
        } catch (QueryFilterFieldValidationException e) {
            if (filterFieldHasInsufficientPrivileges(e)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s: Failed to get record type with UUID: %s while evaluating filters in aggregation custom field",
                                            e.getClass().getSimpleName(), targetRecordTypeUuid), e);
                }
                return QueryRecordNodeStatus.invalidObjectPermissions();
            }
            if (filterFieldHasInsufficientFieldPrivileges(e)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s: Failed field-level security while evaluating filters in aggregation custom field", e.getClass().getSimpleName()), e);
                }
                return QueryRecordNodeStatus.invalidFieldPermissions();
            }
        } catch (AppianException e) {
            // Failures that are not validation errors still throw, so callers only get statuses
            // for validation outcomes.
            throw new AppianRuntimeException(e);
        }
        return QueryRecordNodeStatus.valid();
    }

    /**
     * True for either the direct or the nested insufficient-privilege error code.
     */
    private boolean filterFieldHasInsufficientPrivileges(QueryFilterFieldValidationException e) {
        return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_INSUFFICIENT_PRIVILEGES.equals(e.getErrorCode())
                || ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_NESTED_INSUFFICIENT_PRIVILEGES.equals(e.getErrorCode());
    }

    /**
     * Only the nested record-field-security code counts; no direct variant is checked.
     */
    private boolean filterFieldHasInsufficientFieldPrivileges(QueryFilterFieldValidationException e) {
        return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_NESTED_INSUFFICIENT_RECORD_FIELD_SECURITY_PRIVILEGES.equals(e.getErrorCode());
    }

    /**
     * Validation and conversion happen in one pass. The converter checks each field reference with
     * a validator scoped to the target record type and custom field name and rewrites the
     * references, and the bean converter then turns the result into query beans. Each call builds
     * a new validator and a fresh top-level script context, so repeated calls redo the whole work.
     */
    List<com.torneno.common.query.AggregationFilter> getValidatedAggregationFilterBeans(String customFieldName) throws AppianException {
        // The converters take lists, so the single filter is wrapped in a one-element immutable
        // list.
        List<AggregationFilter> aggregationFilterValueCdts = ImmutableList.of(aggregationFilter);
        QueryFilterFieldValidator validator = new QueryTimeCustomFieldFilterFieldValidator(targetRecordTypeUuid, customFieldName, queryRecordConversionServices, queryRecordExprTreeConversionParams);
        List<AggregationFilter> formattedAggregationFilterValueCdts = queryRecordConversionServices.getQueryAggregationFilterFieldConverter()
                .convertReferencesToQueryInfo(validator, aggregationFilterValueCdts, AppianScriptContextBuilder.init().buildTop());
        return queryRecordConversionServices.getQueryValueCdtToBeanConverter().convertToAggregationFilterBeans(formattedAggregationFilterValueCdts);
    }

    private String getTargetRecordTypeUuidFromRelationship(AggregationFilter aggregationFilter, SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition) {
        String targetRecordTypeUuid = aggregationFilter.getTargetRecordTypeUuid();
        // Only an empty UUID triggers resolution through the relationship path; a null UUID is
        // returned as it is.
        if ("".equals(targetRecordTypeUuid)) {
            try {
                targetRecordTypeUuid = queryRecordConversionServices
                        .getRecordRelationshipService()
                        .getRelatedRecordType(aggregationFilter.getRelationshipPath(), baseRecordTypeDefinition, queryRecordExprTreeConversionParams.getRecordTypeResolver()).getUuid();
            } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
                // On an invalid relationship or target type, the empty UUID is returned and no
                // exception escapes.
                return targetRecordTypeUuid;
            }
        }
        return targetRecordTypeUuid;
    }

    /**
     * Equality and the hash use only the filter and the target UUID, not the custom field or the
     * base record type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AggregateFilterQueryRecordFunctionCall that = (AggregateFilterQueryRecordFunctionCall) o;
        return Objects.equals(targetRecordTypeUuid, that.targetRecordTypeUuid) &&
                Objects.equals(aggregationFilter, that.aggregationFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(aggregationFilter, targetRecordTypeUuid);
    }
}
