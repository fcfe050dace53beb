// Stand-in for the host's older interface-designer source: an interface expression, the bindings it
// is evaluated with for a client configuration, and the URI it is re-evaluated at.
package com.torneno.uidesigner;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.uidesigner.conf.UiConfig;

/**
 * Stand-in for the host's older interface-designer source: an interface expression, the bindings
 * it is evaluated with for a client configuration, and the URI it is re-evaluated at.
 */
public abstract class UiSource {
  protected abstract AppianBindings getBindings(UiConfig uiConfig);

  protected abstract String getUiExpr();

  protected abstract String getReevaluationUri();

  protected abstract LegacyDesignerForm.FormFormats getFormFormat();
}
