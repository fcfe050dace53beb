/*
 * Validates a custom field expression against its calculation and template types and the known
 * function and field names. A category chooses which checks run, and two flags let unknown
 * functions or fields pass.
 */
package com.torneno.record.customfields.validation;

import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;

import java.util.Set;

public interface CustomFieldValidator {
  public CustomFieldValidationResult validateExpression(String expression, RecordFieldCalculationType calculationType,
      RecordFieldTemplateType templateType, String fieldName, Set<String> allFunctionNames, Set<String> availableFields,
      CustomFieldValidationCategory validationCategory, boolean allowUnknownFunctions, boolean allowUnknownFields);
}
