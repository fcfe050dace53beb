/*
 * Contract for evaluating an expression string against given bindings into a typed Value.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;

public interface RecordExpressionEvaluator {

  <T> Value<T> evalExpression(String expression, AppianBindings bindings);
}
