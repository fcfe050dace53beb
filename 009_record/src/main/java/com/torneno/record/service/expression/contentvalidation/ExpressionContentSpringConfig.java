/*
 * Registers the default validator implementation as a Spring bean, so
 * ExpressionContentPolicyValidator can be injected wherever it is needed.
 */
package com.torneno.record.service.expression.contentvalidation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExpressionContentSpringConfig {

    @Bean
    public ExpressionContentPolicyValidator expressionContentValidator() {
        return new ExpressionContentPolicyValidatorImpl();
    }
}
