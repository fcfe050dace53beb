// Stand-in for the host's UI (SAIL) evaluation service: evaluates a source's interface expression
// with the source's initial bindings through the expression language, and returns the result as a
// typed value.
package com.torneno.sail;

import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.UiConfigLike;

/**
 * Stand-in for the host's UI (SAIL) evaluation service: evaluates a source's interface expression
 * with the source's initial bindings through the expression language, and returns the result as a
 * typed value. The stand-in keeps no interface state between calls, so every evaluation is a first
 * one; the client's UI configuration does not change the result. Making it registers the interface
 * functions that the host brings (the default record headers) with the expression language.
 */
public class UiService {

  public UiService() {
    new FunctionSupplier(DefaultRecordHeader.functions());
  }

  public TypedValue reevaluateUi(UiSource source, UiConfigLike uiConfig) throws InvalidTypeException, ScriptException {
    source.onInit();
    try {
      AppianScriptContext context = AppianScriptContextBuilder.init().bindings(source.getInitialBindings0()).build();
      return API.valueToTypedValue(ParseFactory.create(source.getDesignerUiExpression()).eval(context));
    } catch (ScriptException e) {
      source.handleExpressionError(new ExpressionRuntimeException(e, e.getMessage()));
      throw e;
    } finally {
      source.onEnd();
    }
  }
}
