// Stand-in for the host's UI (SAIL) source: what UiService evaluates, namely an interface
// expression with its initial bindings, wrapped in the #onInit()/#onEnd() hooks.
package com.torneno.sail;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.type.cdt.LinkLike;

/**
 * Stand-in for the host's UI (SAIL) source: what {@link UiService} evaluates, namely an interface
 * expression with its initial bindings, wrapped in the {@link #onInit()}/{@link #onEnd()} hooks.
 */
public abstract class UiSource implements Serializable {
  private static final long serialVersionUID = 1L;

  /** Runs before each evaluation, on the evaluating thread. */
  protected void onInit() {
  }

  /** Runs after each evaluation, even a failed one. */
  protected void onEnd() {
  }

  protected abstract AppianBindings getInitialBindings0();

  /** The interface expression to evaluate. */
  protected abstract String getDesignerUiExpression();

  /** The format the interface is rendered in; null for the default. */
  public LegacyDesignerForm.FormFormats getFormFormats() {
    return null;
  }

  /** Text that makes this source's opaque ids its own. */
  public abstract String getEncryptionSalt();

  /** Tells the request's x-ray log what is being evaluated. */
  public void identifyToSailXrayLogger(SailXrayLoggingData sailXrayLoggingData) {
  }

  /** The name this source is logged under in performance logs. */
  protected String getPerformanceLogName() {
    return getClass().getSimpleName();
  }

  /** Links the evaluated interface offers to its client; none by default. */
  protected List<LinkLike> getHypermediaControls(String baseUri) {
    return Collections.emptyList();
  }

  /** Called when the interface expression fails, before the failure reaches the caller. */
  protected void handleExpressionError(ExpressionRuntimeException ere) {
  }
}
