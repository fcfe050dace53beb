/*
 * Contract for turning a Dictionary into a RecordActionSecurityBinding, given an
 * AppianScriptContext.
 */
package com.torneno.actionsecurity;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;

public interface RecordActionBindingFactory {
    RecordActionSecurityBinding fromActionSecurityBindingDictionary(Dictionary document, AppianScriptContext ctx);
}
