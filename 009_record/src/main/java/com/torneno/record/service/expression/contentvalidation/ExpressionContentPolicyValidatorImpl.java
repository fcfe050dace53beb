/*
 * Checks an expression against a list of content policies by gathering the functions it references
 * into a map from Id to Evaluable and asking each policy whether that map conforms. A stored-form
 * string is resolved through designer-rule discovery, using the session from the script context.
 * An already parsed expression is discovered directly. Both public entry points end in the private
 * method that combines the policy results.
 */
package com.torneno.record.service.expression.contentvalidation;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.discovery.Discovery;

import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link ExpressionContentPolicyValidator}.
 */
public class ExpressionContentPolicyValidatorImpl implements ExpressionContentPolicyValidator {
    public boolean conformsToAllPolicies(
            final String expression,
            final List<ExpressionContentPolicy> policies,
            final AppianScriptContext scriptContext) {
        final Map<Id, Evaluable> functionsToValidate = getFunctionsUsedByExpression(expression, scriptContext);
        return conformsToAllPolicies(functionsToValidate, policies);
    }

    @Override
    public boolean conformsToAllPolicies(
            final Parse parsedExpression,
            final List<ExpressionContentPolicy> policies) {
        final Map<Id, Evaluable> usedFunctions = getFunctionsUsedByExpression(parsedExpression);
        return conformsToAllPolicies(usedFunctions, policies);
    }

    private boolean conformsToAllPolicies(
            final Map<Id, Evaluable> usedFunctions,
            final List<ExpressionContentPolicy> policies) {
        // The reduce consumes the whole stream, so every policy's isConforming is called even
        // after one returns false. An empty policy list yields TRUE. For results [true, false,
        // true] the answer is false.
        return policies.stream()
                    .map(p -> p.isConforming(usedFunctions))
                    .reduce(Boolean::logicalAnd)
                    .orElse(Boolean.TRUE);
    }

    private Map<Id, Evaluable> getFunctionsUsedByExpression(
            final String expression,
            final AppianScriptContext scriptContext) {
        // Wraps the string as a single stored-form Expression and runs discovery over designer
        // rules in the default domain. The evaluable map of the result is what the policies
        // inspect.
        return Discovery.discoverInDesignerRules(
                scriptContext.getSession(),
                Domain.DEFAULT,
                new Expression[] {Expression.fromStoredForm(expression)})
                .getEvaluable();
    }

    private Map<Id, Evaluable> getFunctionsUsedByExpression(final Parse parsedExpression) {
        // Discovery works on the parse tree alone, with no session or domain, unlike the string
        // overload.
        return Discovery.discover(parsedExpression).getEvaluable();
    }

}
