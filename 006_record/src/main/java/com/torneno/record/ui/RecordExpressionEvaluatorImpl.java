/*
 * Evaluates record expressions by compiling each expression with a Compilable script engine. It
 * runs the result in a script context built from the caller's bindings and the current service
 * context. Both collaborators are null-checked once at construction, and script failures reach
 * callers as AppianRuntimeException with EXPRESSION_ERROR.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

public class RecordExpressionEvaluatorImpl implements RecordExpressionEvaluator {
  private static final Logger LOG = Logger.getLogger(RecordExpressionEvaluatorImpl.class);
  
  private final ServiceContextProvider serviceContextProvider;
  private final Compilable engine;
  
  /**
   * New instance.
   */
  public RecordExpressionEvaluatorImpl(ServiceContextProvider serviceContextProvider, AppianScriptEngine engine) {
    // Casts the engine to Compilable, so an engine that does not implement it fails here with
    // ClassCastException.
    this(serviceContextProvider, (Compilable) engine);
  }
  
  /**
   * New instance.
   */
  public RecordExpressionEvaluatorImpl(ServiceContextProvider serviceContextProvider, Compilable engine) {
    this.serviceContextProvider = Preconditions.checkNotNull(serviceContextProvider, "Parameter serviceContextProvider should not be null.");
    this.engine = Preconditions.checkNotNull(engine, "Parameter engine should not be null.");
  }

  @Override
  public <T> Value<T> evalExpression(String expression, AppianBindings bindings) {
    // Compiles the expression again on every call, with no caching, and casts the result to
    // Value<T> unchecked. The failure message is logged only at debug level before the error is
    // rethrown.
    try {
      ScriptContext scriptCtx = makeScriptContext(bindings, serviceContextProvider.get());
      return (Value<T>) engine.compile(expression).eval(scriptCtx);
    } catch (UncheckedScriptException | ScriptException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(e.getMessage());
      }
      throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_ERROR);
    }
  }

  @VisibleForTesting
  ScriptContext makeScriptContext(Bindings recordBindings, ServiceContext serviceContext) {
    return AppianScriptContextBuilder.init()
        .bindings(recordBindings)
        .serviceContext(serviceContext)
        .build();
  }
}
