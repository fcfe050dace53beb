package com.torneno.record.queryrecordconversion;

import com.torneno.common.query.FilterOperator;
import com.torneno.core.Constants;
import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.BaseResourceAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.exceptions.CustomFieldQueryException;
import com.torneno.record.queryrecordconversion.exceptions.nodestatus.QueryRecordNodeStatus;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Class that supports distinct evaluation of a single custom field as part
 * of the larger query conversion process.
 */
public class NestedCustomFieldEvaluator {
    /**
     * Every evaluation in this class binds this id to boolean true before the custom field
     * expression runs.
     */
    public static final Id CUSTOM_FIELDS_CONTEXT_VARIABLE_ID = new Id("context!isInCustomFields");
    private static final Logger LOG = Logger.getLogger(NestedCustomFieldEvaluator.class);
    private final SupportsReadOnlyReplicatedRecordType recordType;
    private final QueryRecordConversionServices queryRecordConversionServices;

    public NestedCustomFieldEvaluator(SupportsReadOnlyReplicatedRecordType recordType,
                                      QueryRecordConversionServices queryRecordConversionServices) {
        this.recordType = recordType;
        this.queryRecordConversionServices = queryRecordConversionServices;
    }

    /**
     * Helper method for evaluating custom field
     *
     * @param customField the custom field to be evaluated
     * @return the result of the custom field expression
     */
    Value evaluateCustomField(ReadOnlyRecordSourceField customField) {
        // Uses the service context provider held by the conversion services.
        return evaluateCustomField(customField,
            queryRecordConversionServices.getServiceContextProvider());
    }

    /**
     * Helper method for evaluating custom field
     *
     * @param customField the custom field to be evaluated
     * @param serviceContextProvider provides the service context used for evaluation
     * @return the result of the custom field expression
     */
    public Value evaluateCustomField(ReadOnlyRecordSourceField customField,
                                     ServiceContextProvider serviceContextProvider) {
        Parse customFieldParse;
        try {
            // Parse failures are logged with the field name and record type uuid and rethrown as
            // CUSTOM_FIELD_EVALUATION_ERROR. Evaluation failures below are wrapped as
            // CustomFieldQueryException instead.
            Expression customFieldExpression = Expression.of(customField.getCustomFieldExpr(), customField.getExpressionTransformationState());
            customFieldParse = ParseFactory.create(customFieldExpression.getEvaluableExpression());
        } catch (ScriptException | ParseException e) {
            LOG.error("Unable to parse custom field: " + customField.getFieldName() + " in record type: " +
                recordType.getUuid(), e);
            throw new AppianRuntimeException(e, ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, customField.getFieldName());
        }

        AppianBindings bindings = new AppianBindings();
        // The binding must be set before the context is built, since the builder takes this
        // bindings object.
        bindings.set(CUSTOM_FIELDS_CONTEXT_VARIABLE_ID, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE));

        AppianScriptContext context = AppianScriptContextBuilder.init()
            .bindings(bindings)
            .serviceContext(serviceContextProvider.get())
            .build();

        try {
            return customFieldParse.eval(context);
        } catch (IssuedException e) {
            // The message is looked up with the evaluation's own locale and resource bundle
            // control. This lets the substring test below compare against the same localized text
            // the issued exception carries.
            ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
            String targetMessage = BaseResourceAppianInternal.getResourceString("sysrule.queryFilter.invalidBetweenValueParam",
                context.getServiceContext().getLocale(), control);
            // Only the between-value-length message gets its own error code, carrying the BETWEEN
            // symbol. Any other issued exception is wrapped unchanged with the field name.
            if(e.getLocalizedMessage().contains(targetMessage)){
                throw new CustomFieldQueryException(new AppianRuntimeException(
                        ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH,
                        FilterOperator.BETWEEN.getSymbol()),
                        customField.getFieldName());
            }
            throw new CustomFieldQueryException(e, customField.getFieldName());
        } catch (ExpressionRuntimeException e) {
            throw new CustomFieldQueryException(e, customField.getFieldName());
        }
    }

    /**
     * Helper method for building a nested query function call
     *
     * @param adsFilterService the adsFilterService to use for the query function call
     * @param recordField the referenced recordfield
     * @param queryRecordExprTreeConversionParams the conversion params for the entire exprTree
     *
     * @return The built function call
     */
    Object getNestedCustomFieldFunction(AdsFilterService adsFilterService,
                                        RecordField recordField,
                                        QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        QueryRecordFunctionCall queryRecordFunctionCall = getNestedQueryRecordFunctionCall(
                recordField,
                queryRecordExprTreeConversionParams);

        return queryRecordFunctionCall.buildQueryFunction(adsFilterService);
    }

    /**
     * Helper method for building a nested QueryRecordFunction object
     *
     * @param recordField the referenced recordfield
     * @param queryRecordExprTreeConversionParams the conversion params for the entire exprTree
     *
     * @return The built QueryRecordFunctionCall
     */
    public QueryRecordFunctionCall getNestedQueryRecordFunctionCall(
            RecordField recordField,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {

        // The field is matched by uuid among the record type's fields, and the first match wins.
        // If there is no match, a plain RuntimeException naming the record type is thrown.
        ReadOnlyRecordSourceField referencedCustomField = recordType
                .getRecordFieldsReadOnly()
                .stream()
                .filter(field -> field.getUuid().equals(recordField.getUuid()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Can't find referenced custom field on record "
                        + recordType.getName()));

        // Evaluate the custom field expression to yield a query-expr exprTree cdt
        Value evalValue = evaluateCustomField(referencedCustomField);

        // The nested conversion gets its params from copyAndIncreaseNestingLevel. The converter
        // compares that level to its maximum and uses these params for its circular reference
        // checks.
        QueryRecordExprTreeConversionParams nestedParams = queryRecordExprTreeConversionParams
                .copyAndIncreaseNestingLevel(referencedCustomField);

        QueryRecordFunctionCall queryRecordFunctionCall = queryRecordConversionServices.getQueryCDTToQueryRecordExprTreeConverter()
                .convertQueryRecordFunctionCall(evalValue, recordType, referencedCustomField, nestedParams);

        return queryRecordFunctionCall;
    }

    /**
     * Runs a conversion function, wrapping any AppianRuntimeException that is not already a
     * CustomFieldQueryException into one for the given field
     *
     * @param fieldName the custom field name that gets prepended to this CustomFieldQueryException
     * @param conversionFn the conversionfunction
     *
     * @return The converted result of the conversion function as an object
     */
    public static <T> T evaluateCustomFieldConversionWithExceptionWrapping(String fieldName, Callable<T> conversionFn) {
        try {
            // The raw Callable may throw checked exceptions. These are wrapped in a plain
            // RuntimeException without the field name.
            return conversionFn.call();
        } catch (AppianRuntimeException e) {
            // An existing CustomFieldQueryException is rethrown as is, so a field name is never
            // prepended a second time by an outer call.
            if (!(e instanceof CustomFieldQueryException)) {
                throw new CustomFieldQueryException(e, fieldName);
            }
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper method for checking if a nested custom field has valid permissions
     *
     * @param recordField the referenced recordfield
     * @param queryRecordExprTreeConversionParams the conversion params for the entire exprTree
     *
     * @return The valid permissions status of that nested custom field
     */
    public QueryRecordNodeStatus nestedCustomFieldHasInvalidPermissions(
            RecordField recordField,
            QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
        // Only query-time custom fields are evaluated and converted here, and any evaluation or
        // conversion error propagates. Every other field reports valid without evaluation.
        if (AdsRecordQueryUtils.isQueryTimeCustomField(recordType, recordField.getUuid())) {
            QueryRecordFunctionCall queryRecordFunctionCall = getNestedQueryRecordFunctionCall(
                    recordField,
                    queryRecordExprTreeConversionParams);

            return queryRecordFunctionCall.hasInvalidPermissionsOnRelationship();
        }

        return QueryRecordNodeStatus.valid();
    }
}
