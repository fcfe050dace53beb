/*
 * Selects which validation checks run: ALL enables both the disallowed and required checks, and a
 * null category enables neither.
 */
package com.torneno.record.customfields.validation;

public enum CustomFieldValidationCategory {
  DISALLOWED, REQUIRED, ALL;

  public static boolean validatesDisallowed(CustomFieldValidationCategory category) {
    return DISALLOWED.equals(category) || ALL.equals(category);
  }

  public static boolean validatesRequired(CustomFieldValidationCategory category) {
    return REQUIRED.equals(category) || ALL.equals(category);
  }
}
