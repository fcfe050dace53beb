/*
 * Wraps the exceptions a validation produced; an empty list means the expression is valid.
 */
package com.torneno.record.customfields.validation;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CustomFieldValidationResult {
  private final List<AppianException> exceptions;

  public CustomFieldValidationResult() {
    this.exceptions = Collections.emptyList();
  }

  public CustomFieldValidationResult(List<AppianException> exceptions) {
    this.exceptions = exceptions;
  }

  public boolean isValid() {
    return exceptions.isEmpty();
  }

  public List<AppianException> getExceptions() {
    return exceptions;
  }

  /**
   * Returns an empty array when the result is valid; otherwise returns one message per exception,
   * in list order, each localized to the given locale.
   */
  public String[] getValidationMessages(Locale locale) {
    return isValid() ? new String[0] : getExceptions().stream()
      .map(e -> e.getLocalizedMessage(locale))
      .toArray(String[]::new);
  }
}
