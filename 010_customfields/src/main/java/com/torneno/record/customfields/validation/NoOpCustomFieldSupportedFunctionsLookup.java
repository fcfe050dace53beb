/*
 * Function lookup that treats every name as unsupported and refuses to list any functions.
 */
package com.torneno.record.customfields.validation;

import com.torneno.record.customfields.CustomFieldSupportedFunctionsLookup;

import java.util.Set;

public class NoOpCustomFieldSupportedFunctionsLookup implements CustomFieldSupportedFunctionsLookup {
  @Override
  public boolean isFunctionSupported(String functionName) {
    return false;
  }

  /**
   * Throws instead of returning an empty set, so callers that need the list must use a full
   * implementation.
   */
  @Override
  public Set<String> getFns() {
    throw new UnsupportedOperationException(
        "If this function is necessary, use the real implementation in CustomFieldSupportedFunctionsLookupImpl");
  }
}
