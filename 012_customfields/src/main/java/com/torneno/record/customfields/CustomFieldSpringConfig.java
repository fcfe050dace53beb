/*
 * Builds the custom-field evaluator factory and the validator, along with the beans they depend
 * on. The evaluator factory combines a shared metrics bean with the injected administrator context
 * provider and record map factory. Four function-lookup beans of the same type,
 * CustomFieldSupportedFunctionsLookup, are told apart only by their qualifier names. The validator
 * receives all four lookups through qualifier-matched parameters.
 */
package com.torneno.record.customfields;

import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.record.customfields.metrics.CustomFieldPrometheusMetrics;
import com.torneno.record.customfields.validation.CustomFieldValidator;
import com.torneno.record.customfields.validation.CustomFieldValidatorImpl;
import com.torneno.record.customfields.validation.QueryTimeEditorCustomFieldSupportedFunctionsLookup;
import com.torneno.record.customfields.validation.QueryTimeImportCustomFieldSupportedFunctionsLookup;
import com.torneno.record.customfields.validation.RecordLevelSecurityQueryTimeCustomFieldUnsupportedFunctionsLookup;
import com.torneno.record.customfields.validation.WriteTimeCustomFieldSupportedFunctionsLookup;
import com.torneno.services.spring.AdministratorServiceContextProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomFieldSpringConfig {

    @Autowired
    private AdministratorServiceContextProvider administratorServiceContextProvider;

    @Autowired
    private RecordMapFactory recordMapFactory;

    /**
     * This is a singleton bean, so one metrics instance is shared by every evaluator the factory
     * creates.
     */
    @Bean
    public CustomFieldPrometheusMetrics customFieldPrometheusMetrics() {
        return new CustomFieldPrometheusMetrics();
    }

    /**
     * The container supplies the metrics singleton through this parameter rather than the method
     * building a new instance.
     */
    @Bean
    public CustomFieldEvaluatorFactory customFieldEvaluatorFactory(CustomFieldPrometheusMetrics customFieldPrometheusMetrics) {
        return new CustomFieldEvaluatorFactoryImpl(
                administratorServiceContextProvider, 
                customFieldPrometheusMetrics,
                recordMapFactory);
    }

    /**
     * The qualifier on the bean method labels this instance, so a parameter with the same
     * qualifier selects it from the four lookups of this type.
     */
    @Bean
    @Qualifier("writeTimeSupportedFunctionsLookup")
    public CustomFieldSupportedFunctionsLookup writeTimeCustomFieldSupportedFunctionsLookup() {
        return new WriteTimeCustomFieldSupportedFunctionsLookup();
    }

    @Bean
    @Qualifier("queryTimeImportSupportedFunctionsLookup")
    public CustomFieldSupportedFunctionsLookup queryTimeImportCustomFieldSupportedFunctionsLookup() {
        return new QueryTimeImportCustomFieldSupportedFunctionsLookup();
    }

    @Bean
    @Qualifier("queryTimeEditorSupportedFunctionsLookup")
    public CustomFieldSupportedFunctionsLookup queryTimeEditorCustomFieldSupportedFunctionsLookup() {
        return new QueryTimeEditorCustomFieldSupportedFunctionsLookup();
    }

    /**
     * The bean under the recordLevelSecuritySupportedFunctionsLookup qualifier is built from the
     * RecordLevelSecurityQueryTimeCustomFieldUnsupportedFunctionsLookup class.
     */
    @Bean
    @Qualifier("recordLevelSecuritySupportedFunctionsLookup")
    public CustomFieldSupportedFunctionsLookup recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup() {
        return new RecordLevelSecurityQueryTimeCustomFieldUnsupportedFunctionsLookup();
    }

    /**
     * All four parameters share one type, so without the qualifiers Spring could not pick a bean
     * and would fail with NoUniqueBeanDefinitionException.
     */
    @Bean
    public CustomFieldValidator customFieldValidator(
            @Qualifier("writeTimeSupportedFunctionsLookup") CustomFieldSupportedFunctionsLookup writeTimeCustomFieldSupportedFunctionsLookup,
            @Qualifier("queryTimeImportSupportedFunctionsLookup") CustomFieldSupportedFunctionsLookup queryTimeImportCustomFieldSupportedFunctionsLookup,
            @Qualifier("queryTimeEditorSupportedFunctionsLookup") CustomFieldSupportedFunctionsLookup queryTimeEditorCustomFieldSupportedFunctionsLookup,
            @Qualifier("recordLevelSecuritySupportedFunctionsLookup") CustomFieldSupportedFunctionsLookup recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup) {
        // The constructor takes four arguments of the same type, so the compiler cannot catch a
        // swapped order; each lookup must stay in its position.
        return new CustomFieldValidatorImpl(
                writeTimeCustomFieldSupportedFunctionsLookup,
                queryTimeImportCustomFieldSupportedFunctionsLookup,
                queryTimeEditorCustomFieldSupportedFunctionsLookup,
                recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup);
    }
}
