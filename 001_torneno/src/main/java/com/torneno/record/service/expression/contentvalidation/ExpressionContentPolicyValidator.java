/*
 * Contract for testing expression content against a list of policies. The content can be source
 * text with a script context, or an already parsed form.
 */
package com.torneno.record.service.expression.contentvalidation;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Parse;

import java.util.List;

public interface ExpressionContentPolicyValidator {

    boolean conformsToAllPolicies(String content, List<ExpressionContentPolicy> policies, AppianScriptContext javaContext);

    boolean conformsToAllPolicies(Parse parsed, List<ExpressionContentPolicy> policies);
}
