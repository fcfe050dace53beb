/*
 * Builds the custom-field expression functions as Spring beans and groups them into two suppliers
 * keyed by Id. One is a FunctionSupplier of ordinary Function instances, and the other is a
 * SpecialFunctionSupplier of SpecialFactory instances. The two validation functions share the
 * CustomFieldValidator bean defined in CustomFieldSpringConfig. The evaluation function is built
 * from the evaluator factory and a DtoToRecordSourceFunction. Spring creates each function bean
 * before the supplier whose method lists it as a parameter.
 */
package com.torneno.record.customfields;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.SpecialFunctionSupplier;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.record.DtoToRecordSourceFunction;
import com.torneno.record.customfields.fn.CustomFieldDefaultValue;
import com.torneno.record.customfields.fn.CustomFieldMatch;
import com.torneno.record.customfields.fn.EvaluateCustomFieldsFunction;
import com.torneno.record.customfields.fn.GetCustomFieldParameterReturnTypeFunction;
import com.torneno.record.customfields.fn.ValidateAggregationFilterConstantFunction;
import com.torneno.record.customfields.fn.ValidateCustomFieldForDisallowedElementsFunction;
import com.torneno.record.customfields.fn.ValidateCustomFieldForRequiredElementsFunction;
import com.torneno.record.customfields.fn.validateconditionvaluematchequals.ValidateConditionValueMatchEqualsFunction;
import com.torneno.record.customfields.validation.CustomFieldValidator;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomFieldFunctionsSpringConfig {

    @Autowired
    private DtoToRecordSourceFunction DtoToRecordSourceFunction;

    /**
     * The required-elements and disallowed-elements functions get the same singleton validator, so
     * both checks follow the same per-context lookups.
     */
    @Bean
    public ValidateCustomFieldForRequiredElementsFunction validateCustomFieldForRequiredElementsFunction(
            CustomFieldValidator customFieldValidator) {
        return new ValidateCustomFieldForRequiredElementsFunction(customFieldValidator);
    }

    @Bean
    public ValidateCustomFieldForDisallowedElementsFunction validateCustomFieldForDisallowedElementsFunction(
            CustomFieldValidator customFieldValidator) {
        return new ValidateCustomFieldForDisallowedElementsFunction(customFieldValidator);
    }

    /**
     * Both arguments come from the container by type; the evaluator factory is the
     * CustomFieldEvaluatorFactoryImpl bean built with metrics, the administrator context provider
     * and the record map factory.
     */
    @Bean
    public EvaluateCustomFieldsFunction evaluateCustomFieldsFunction(
            CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
            DtoToRecordSourceFunction dtoToRecordSourceFunction) {
        return new EvaluateCustomFieldsFunction(customFieldEvaluatorFactory, dtoToRecordSourceFunction);
    }

    /**
     * This function and the next two take no dependencies, so each bean is a single instance built
     * with no arguments.
     */
    @Bean
    public GetCustomFieldParameterReturnTypeFunction getCustomFieldParameterReturnType() {
        return new GetCustomFieldParameterReturnTypeFunction();
    }

    /**
     * The bean name comes from this method's name, but the supplier below receives it by its type
     * ValidateConditionValueMatchEqualsFunction, so the name does not matter while only one bean
     * of that type exists.
     */
    @Bean
    public ValidateConditionValueMatchEqualsFunction validateCustomFieldConditionValue() {
        return new ValidateConditionValueMatchEqualsFunction();
    }

    @Bean
    public ValidateAggregationFilterConstantFunction validateAggregationFilterConstant() {
        return new ValidateAggregationFilterConstantFunction();
    }

    /**
     * Each function is stored under the FN_ID constant of its own class, and the supplier resolves
     * a function Id to its instance through this map.
     */
    @Bean
    public FunctionSupplier customFieldFunctionSupplier(
            ValidateCustomFieldForDisallowedElementsFunction validateCustomFieldForDisallowedElementsFunction,
            ValidateCustomFieldForRequiredElementsFunction validateCustomFieldForRequiredElementsFunction,
            EvaluateCustomFieldsFunction evaluateCustomFieldsFunction,
            GetCustomFieldParameterReturnTypeFunction getCustomFieldParameterReturnTypeFunction,
            ValidateConditionValueMatchEqualsFunction validateConditionValueMatchEqualsFunction,
            ValidateAggregationFilterConstantFunction validateAggregationFilterConstantFunction) {
        // Guava's ImmutableMap builder throws IllegalArgumentException at build() when two keys
        // are equal, so duplicate FN_ID values stop context startup instead of one entry silently
        // replacing another; iteration keeps insertion order.
        ImmutableMap<Id, Function> fns = ImmutableMap.<Id, Function>builder()
                .put(ValidateCustomFieldForDisallowedElementsFunction.FN_ID,
                        validateCustomFieldForDisallowedElementsFunction)
                .put(ValidateCustomFieldForRequiredElementsFunction.FN_ID,
                        validateCustomFieldForRequiredElementsFunction)
                .put(EvaluateCustomFieldsFunction.FN_ID, evaluateCustomFieldsFunction)
                .put(GetCustomFieldParameterReturnTypeFunction.FN_ID, getCustomFieldParameterReturnTypeFunction)
                .put(ValidateConditionValueMatchEqualsFunction.FN_ID, validateConditionValueMatchEqualsFunction)
                .put(ValidateAggregationFilterConstantFunction.FN_ID, validateAggregationFilterConstantFunction)
                .build();

        return new FunctionSupplier(fns);
    }

    /**
     * Special functions are not beans; each factory comes from the static getSpecialFactory of its
     * class and is keyed by that class's FN_ID, and the same duplicate-key failure applies.
     */
    @Bean
    public SpecialFunctionSupplier customFieldSpecialFunctionSupplier() {
        ImmutableMap<Id, SpecialFactory> functions = ImmutableMap.<Id, SpecialFactory>builder()
                .put(CustomFieldDefaultValue.FN_ID, CustomFieldDefaultValue.getSpecialFactory())
                .put(CustomFieldMatch.FN_ID, CustomFieldMatch.getSpecialFactory())
                .build();

        return new SpecialFunctionSupplier(functions);
    }
}
