/*
 * Answers whether a function name may be used in custom field expressions.
 */
package com.torneno.record.customfields;

import java.util.Set;

public interface CustomFieldSupportedFunctionsLookup {

  public boolean isFunctionSupported(String functionName);

  public Set<String> getFns();

}
