/*
 * Turns a custom field whose expression evaluates to a measure, an aggregation over a field
 * reached through record relationships, into either a query selection node or a query property.
 * Each public entry point first parses the field's expression. The getters then evaluate that
 * parse once, lazily, and cache the resulting record and Measure until the next parse clears them.
 * From the evaluated measure the code resolves the relationship path, checks privileges and the
 * field reference, and converts the measure's filters into beans before building the result.
 * Because this state lives on the instance, a parse must be set before any getter runs.
 */
package com.torneno.record.customfields;

import com.appian.data.client.Query;
import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.QueryValueCdtToBeanConverter;
import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AggregationFilterTargetType;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.domain.RecordPropertyQueryInfo;
import com.torneno.record.domain.RecordRelationshipInfo;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.QueryAggregationFilterFieldConverter;
import com.torneno.record.query.selection.MeasurementAggregationCustomFieldSelection;
import com.torneno.record.query.selection.NoopQuerySelection;
import com.torneno.record.query.selection.QuerySelectionNode;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.query.service.AdsRelatedRecordService;
import com.torneno.record.query.validation.QueryFilterFieldValidationException;
import com.torneno.record.query.validation.QueryFilterFieldValidator;
import com.torneno.record.query.validation.QueryTimeCustomFieldFilterFieldValidator;
import com.torneno.record.relatedrecords.exception.InvalidRelationshipException;
import com.torneno.record.relatedrecords.exception.InvalidTargetRecordTypeException;
import com.torneno.record.relatedrecords.service.RecordRelationshipService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.Measure;
import com.torneno.types.ads.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CustomFieldAggregationToQueryConverter implements QueryTimeCustomFieldToQueryConverter {
    private static final Logger LOG = Logger.getLogger(CustomFieldAggregationToQueryConverter.class);
    /**
     * Bound to true during evaluation, so expressions that read this variable see that they are
     * being evaluated as a custom field.
     */
    private static final String CUSTOM_FIELDS_CONTEXT_VARIABLE = "context!isInCustomFields";

    private final AdsFilterService adsFilterService;
    private final SupportsReplicatedRecordTypeResolver recordTypeResolver;
    private final RecordRelationshipService recordRelationshipService;
    private final AdsRelatedRecordService adsRelatedRecordService;
    private final QueryAggregationFilterFieldConverter queryAggregationFilterFieldConverter;
    private final QueryValueCdtToBeanConverter queryValueCdtToBeanConverter;

    /**
     * Parsed expression of the custom field currently being converted; it is replaced on every
     * entry point call.
     */
    private Parse customFieldParse;
    /**
     * Cached evaluation results. Both are null after a new parse and are set together on first
     * use, so evaluatedMeasure alone serves as the cache flag.
     */
    private Record evaluatedCustomField;
    private Measure evaluatedMeasure;

    public CustomFieldAggregationToQueryConverter(
            AdsFilterService adsFilterService,
            SupportsReplicatedRecordTypeResolver recordTypeResolver,
            RecordRelationshipService recordRelationshipService,
            AdsRelatedRecordService adsRelatedRecordService,
            QueryAggregationFilterFieldConverter queryAggregationFilterFieldConverter,
            QueryValueCdtToBeanConverter queryValueCdtToBeanConverter) {
        this.adsFilterService = adsFilterService;
        this.recordTypeResolver = recordTypeResolver;
        this.recordRelationshipService = recordRelationshipService;
        this.adsRelatedRecordService = adsRelatedRecordService;
        this.queryAggregationFilterFieldConverter = queryAggregationFilterFieldConverter;
        this.queryValueCdtToBeanConverter = queryValueCdtToBeanConverter;
    }

    /**
     * Returns a MeasurementAggregationCustomFieldSelection on success. When the failure is a
     * privilege problem it returns a NoopQuerySelection carrying the field's UUID and type. Every
     * other failure is rethrown as a runtime exception whose error code matches its kind.
     */
    @Override
    public QuerySelectionNode buildQuerySelectionNode(RecordPropertyQueryInfo recordFieldQueryInfo,
                                                      SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                      ReadOnlyRecordSourceField customField) {
        try {
            // Must run first: it clears any earlier field's cached measure so that the getters
            // called from createCustomFieldQueryInfo evaluate this field's expression.
            setCustomFieldParse(customField);
            CustomFieldAggregationQueryInfo customFieldAggregationQueryInfo =
                    createCustomFieldQueryInfo(recordTypeDefinition, customField);
            return new MeasurementAggregationCustomFieldSelection(
                customFieldAggregationQueryInfo, customField.getType());
        } catch (QueryFilterFieldValidationException e) {
            // Only the filter-field privilege error code becomes a no-op selection; other
            // validation failures are wrapped as they are.
            if (ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_INSUFFICIENT_PRIVILEGES
                .equals(e.getErrorCode())) {
                return new NoopQuerySelection(customField.getUuid(), customField.getType());
            }
            throw new AppianRuntimeException(e);
        } catch (ScriptException | ParseException e) {
            // Parse and evaluation errors are logged with the field name and record type, then
            // surfaced as CUSTOM_FIELD_EVALUATION_ERROR naming the field.
            LOG.error("Unable to parse custom field: " + customField.getFieldName() + " in record type: "
                + recordTypeDefinition.getUuid(), e);

            throw new AppianRuntimeException(e,
                ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, new Object[]{customField.getFieldName()});
        } catch (InvalidTargetRecordTypeException |
            InvalidRelationshipException |
            AppianException e) {
            // A target record type that fails with an InsufficientPrivilegesException cause is
            // handled like the filter privilege case. Any other relationship or checked error
            // becomes QUERY_VALIDATOR_INVALID_FIELD carrying the query info's string form.
            if (e instanceof InvalidTargetRecordTypeException &&
                e.getCause() instanceof InsufficientPrivilegesException) {
                // The guard skips formatting the message when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s: Failed to get record type with UUID: %s while evaluating relationship path: %s",
                        e.getClass().getSimpleName(),
                        recordTypeDefinition.getUuid(),
                        recordFieldQueryInfo.getRelationshipPath()), e);
                }
                return new NoopQuerySelection(customField.getUuid(), customField.getType());
            }
            throw new AppianRuntimeException(e, ErrorCode.QUERY_VALIDATOR_INVALID_FIELD,
                new Object[]{recordFieldQueryInfo.toString()});
        }
    }

    /**
     * Builds a sub-query for a custom-field, if that custom field is a measure with a related record model.
     * @param baseRecordTypeDefinition the base record type in the parent query
     * @param customField the related record custom field to build a sub-query for
     * @param designerFilter the designer filter to apply inside the related record subquery
     * @return an ADS query "Property" to represent this sub-query inside the ADS query
     * @throws CustomFieldInsufficientPrivilegesException if you lack privileges to query the related record data
     */
    public Property buildAdsQueryForField(SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition,
                                          ReadOnlyRecordSourceField customField,
                                          Criteria designerFilter)
            throws CustomFieldInsufficientPrivilegesException {
        String baseRecordTypeUuid = baseRecordTypeDefinition.getUuid();
        try {
            // Parse the custom-field configuration to get the measure information
            setCustomFieldParse(customField);
            // The first getter call evaluates the parsed expression and fills the cache that the
            // later getters read.
            RecordField recordField = getRelatedRecordField();
            // Privileges on the referenced field are checked before any path resolution, so a
            // field the caller cannot see fails at once with the custom privilege exception.
            if (recordField.getRecordFieldData().hasInsufficientPrivileges()) {
                throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeUuid);
            }

            // If the path cannot be resolved, relationshipInfoPath stays null here instead of
            // failing the call, unless the measure has filters that need the path.
            List<RecordRelationshipInfo> relationshipInfoPath = null;
            try {
                relationshipInfoPath =
                        recordRelationshipService.getRelationshipInfoPathWithResolver(
                        recordField.getRelationshipPath(), baseRecordTypeDefinition, recordTypeResolver);
            } catch (InvalidTargetRecordTypeException | InvalidRelationshipException e) {
                // Filters need the path's last target type, but without filters the call goes on
                // with a null path. Example: a measure with zero filters and an unresolvable
                // relationship reaches getAggregationFilterBeans, which returns an empty list
                // before it ever indexes the null path.
                List<com.torneno.type.cdt.value.AggregationFilter> filters = getAggregationFilters();
                if (filters != null && !filters.isEmpty()) {
                    // Mirrors buildQuerySelectionNode: a privilege cause maps to the privilege
                    // exception, and anything else to an evaluation error.
                    if (e instanceof InvalidTargetRecordTypeException &&
                        e.getCause() instanceof InsufficientPrivilegesException) {
                        throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeUuid);
                    }
                    throw new AppianRuntimeException(e,
                        ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, new Object[]{customField.getFieldName()});
                }
            }

            // Unlike createCustomFieldQueryInfo, an invalid field reference always fails here,
            // with no lookup on the target record type.
            if (!recordField.getRecordFieldData().isValid()) {
                throw new AppianRuntimeException(
                        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_INVALID,
                        new Object[]{customField.getFieldName(),
                        recordField.getRecordFieldData().getErrorDisplayText()});
            }

            String relationshipPathQueryInfo = recordField.getRecordFieldData().getQueryInfo();

            List<AggregationFilter> aggregationFilters = getAggregationFilterBeans(customField.getFieldName(),
                    relationshipInfoPath);
            // Keeps only filters aimed at a related record and keys their criteria by filter
            // target. Two such filters with the same target make Collectors.toMap throw
            // IllegalStateException.
            Map<String, Criteria> relationshipUuidToDesignerCriteria = aggregationFilters.stream()
                    .filter(filter -> AggregationFilterTargetType.RELATED_RECORD.equals(filter.getFilterTargetType()))
                    .collect(Collectors.toMap(AggregationFilter::getFilterTarget, AggregationFilter::getFilters));

            Query.RelatedProp relatedProp = adsRelatedRecordService.getRelatedFieldWithDesignerFilter(
                    relationshipPathQueryInfo,
                    designerFilter,
                    relationshipUuidToDesignerCriteria,
                    baseRecordTypeDefinition,
                    recordRelationshipService,
                    adsFilterService,
                    recordTypeResolver,
                    null,
                    Collections.emptyList(),
                    Collections.emptyList());

            // Wrap the related field in the function call
            AggregationFunction reductionFunction = getAggregationFunction();
            // The measure's aggregation function wraps the related property, producing the single
            // property that the parent query embeds.
            return AdsRecordQueryUtils.wrapFunctionCall(reductionFunction, relatedProp);
        } catch (QueryFilterFieldValidationException e) {
            // Filter-field privilege failures become the declared checked exception; other
            // validation codes are wrapped as runtime exceptions.
            if (ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_FIELD_INSUFFICIENT_PRIVILEGES
                .equals(e.getErrorCode())) {
                throw new CustomFieldInsufficientPrivilegesException(baseRecordTypeUuid);
            }
            // Unexpected cases
            throw new AppianRuntimeException(e);
        } catch (ScriptException | ParseException | AppianException e) {
            LOG.error("Unable to parse custom field: " + customField.getFieldName() + " in record type: "
                + baseRecordTypeUuid, e);

            throw new AppianRuntimeException(e,
                ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, new Object[]{customField.getFieldName()});
        }
    }

    /**
     * Clearing both cached values first is what makes the getters re-evaluate; without it they
     * would return the previous field's measure.
     */
    private void setCustomFieldParse(ReadOnlyRecordSourceField customField) throws ScriptException {
        evaluatedCustomField = null;
        evaluatedMeasure = null;
        Expression customFieldExpression =
                Expression.of(customField.getCustomFieldExpr(), customField.getExpressionTransformationState());
        // Only parses the expression; evaluation is deferred to createCustomFieldMap.
        customFieldParse = ParseFactory.create(customFieldExpression.getEvaluableExpression());
    }

    /**
     * Here, path resolution failures propagate to buildQuerySelectionNode instead of being
     * tolerated. When the field data is reported invalid, the field is looked up by UUID on the
     * last relationship's target type, and the call fails only if that type lacks it. That lookup
     * needs a non-empty path, because get(size - 1) on an empty list throws
     * IndexOutOfBoundsException.
     */
    private CustomFieldAggregationQueryInfo createCustomFieldQueryInfo(
        SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReadOnlyRecordSourceField customField)
        throws InvalidTargetRecordTypeException, InvalidRelationshipException, AppianException {
        RecordField recordField = getRelatedRecordField();
        String relationshipPathQueryInfo = recordField.getRecordFieldData().getQueryInfo();

        List<RecordRelationshipInfo> relationshipInfoPath = recordRelationshipService.
            getRelationshipInfoPathWithResolver(recordField.getRelationshipPath(),
                recordTypeDefinition, recordTypeResolver);
        if (!recordField.getRecordFieldData().isValid()) {
            SupportsReadOnlyReplicatedRecordType targetRecordType =
                relationshipInfoPath.get(relationshipInfoPath.size() - 1).getTargetRecordType();
            targetRecordType.getReadOnlyRecordFieldByUuid(recordField.getUuid())
                .orElseThrow(() ->
                    new AppianRuntimeException(
                        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_INVALID,
                        new Object[]{customField.getFieldName(),
                        recordField.getRecordFieldData().getErrorDisplayText()})
                );
        }

        List<AggregationFilter> aggregationFilterBeans = getAggregationFilterBeans(customField.getFieldName(),
                relationshipInfoPath);
        return new CustomFieldAggregationQueryInfo(relationshipPathQueryInfo, customField.getUuid(),
                getAggregationFunction(), relationshipInfoPath, aggregationFilterBeans);
    }

    /**
     * Returns a fresh empty list when the measure has no filters, before the relationship path is
     * read, so a null path is accepted in that case. Otherwise field references in the filters are
     * validated against the last path step's target type and this custom field, rewritten to query
     * info, then converted to filter beans.
     */
    List<AggregationFilter> getAggregationFilterBeans(String customFieldName,
                                                       List<RecordRelationshipInfo> relationshipInfoPath)
            throws AppianException {
        List<com.torneno.type.cdt.value.AggregationFilter> aggregationFilterValueCdts = getAggregationFilters();
        if (aggregationFilterValueCdts == null || aggregationFilterValueCdts.isEmpty()) {
            return new ArrayList<>();
        }

        String targetRecordTypeUuid = relationshipInfoPath.get(relationshipInfoPath.size() - 1)
                .getTargetRecordType().getUuid();

        QueryFilterFieldValidator validator = new QueryTimeCustomFieldFilterFieldValidator(targetRecordTypeUuid,
                customFieldName);

        List<com.torneno.type.cdt.value.AggregationFilter> formattedAggregationFilterValueCdts =
                queryAggregationFilterFieldConverter.convertReferencesToQueryInfo(validator,
                        aggregationFilterValueCdts, AppianScriptContextBuilder.init().build());

        return queryValueCdtToBeanConverter.convertToAggregationFilterBeans(formattedAggregationFilterValueCdts);
    }

    /**
     * Reads the evaluated record's field entry, a Variant, and unwraps it to the referenced
     * RecordField; any other value type makes the cast throw ClassCastException.
     */
    RecordField getRelatedRecordField() {
        if (evaluatedMeasure == null) {
            createCustomFieldMap();
        }
        return (RecordField) ((Variant) evaluatedCustomField
            .get("field"))
            .getValue();
    }

    AggregationFunction getAggregationFunction() {
        if (evaluatedMeasure == null) {
            createCustomFieldMap();
        }
        // Maps by name: the measure's function must print as an AggregationFunction constant name,
        // or Enum.valueOf throws IllegalArgumentException.
        return AggregationFunction.valueOf(evaluatedMeasure.getFunction().toString());
    }

    List<com.torneno.type.cdt.value.AggregationFilter> getAggregationFilters() {
        if (evaluatedMeasure == null) {
            createCustomFieldMap();
        }
        // May be null or empty; both callers check for either case.
        return evaluatedMeasure.getFilters();
    }

    /*
     * Cache related values in data-members to avoid duplication
     */
    private void createCustomFieldMap() {
        // Evaluates the current parse with context!isInCustomFields bound to true, then keeps both
        // the raw record and a Measure view of the same value.
        AppianBindings bindings = new AppianBindings();
        bindings.set(new Id(CUSTOM_FIELDS_CONTEXT_VARIABLE), Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));
        AppianScriptContext context = AppianScriptContextBuilder.init()
            .bindings(bindings)
            .build();
        // Relies on setCustomFieldParse having run, since customFieldParse is null on a new
        // instance.
        Value measureValue = customFieldParse.eval(context);
        evaluatedCustomField = (Record) measureValue.getValue();
        evaluatedMeasure = new Measure(measureValue);
    }
}
