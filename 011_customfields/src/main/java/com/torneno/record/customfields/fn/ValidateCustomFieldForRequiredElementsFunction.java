/*
 * Exposes a system expression function that checks a custom field expression for required elements
 * and returns localized validation messages as a list of text. It reads four positional arguments,
 * converts the calculation and template types from their text form, and calls the shared
 * CustomFieldValidator with the REQUIRED category.
 */
package com.torneno.record.customfields.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.record.customfields.validation.CustomFieldValidationCategory;
import com.torneno.record.customfields.validation.CustomFieldValidationResult;
import com.torneno.record.customfields.validation.CustomFieldValidator;

import java.util.Collections;

/**
 * Evaluates the custom field validation that requires particular elements in an expression.
 */
public class ValidateCustomFieldForRequiredElementsFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "validateCustomFieldForRequiredElements");
  private final CustomFieldValidator customFieldValidator;

  public ValidateCustomFieldForRequiredElementsFunction(CustomFieldValidator customFieldValidator) {
    this.customFieldValidator = customFieldValidator;
  }

  @Override
  public String[] getKeywords() {
    return new String[] {"expression", "fieldCalculationType", "fieldTemplateType", "recordTypeUuid"};
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly four arguments are accepted, matching the four keywords in order.
    check(value, 4, 4);
    String expression = Type.STRING.castStorage(value[0], context);
    RecordFieldCalculationType fieldCalculationType =
        RecordFieldCalculationType.fromValue(Type.STRING.castStorage(value[1], context));
    RecordFieldTemplateType fieldTemplateType =
        RecordFieldTemplateType.fromValue(Type.STRING.castStorage(value[2], context));
    String rtUuid = Type.STRING.castStorage(value[3], context);
    // Unlike the disallowed-elements function, no UUID sets or record-level security flag are
    // read: empty sets and false are passed in their places, so the validator sees no custom or
    // selected source fields.
    CustomFieldValidationResult customFieldValidationResult = customFieldValidator.validateExpression(expression,
        fieldCalculationType, fieldTemplateType, rtUuid, Collections.emptySet(), Collections.emptySet(),
        CustomFieldValidationCategory.REQUIRED, false, false);

    // Messages are localized with the locale of the current evaluation context.
    return Type.LIST_OF_STRING.valueOf(customFieldValidationResult.getValidationMessages(context.getLocale()));
  }
}
