/*
 * Exposes a system expression function that checks a custom field expression for disallowed
 * elements and returns the validator's messages as a list of text. Arguments arrive by position in
 * the order the keywords give. They are cast to text, calculation and template enum values and two
 * UUID sets, then handed to the shared CustomFieldValidator with the DISALLOWED category. The
 * result's messages are localized with the evaluation context's locale.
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
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.record.customfields.validation.CustomFieldValidationCategory;
import com.torneno.record.customfields.validation.CustomFieldValidationResult;
import com.torneno.record.customfields.validation.CustomFieldValidator;

import java.util.Set;

/**
 * Evaluates the custom field validation that disallows particular elements in an expression.
 */
public class ValidateCustomFieldForDisallowedElementsFunction extends Function {
  public static final Id FN_ID = new Id(Domain.SYS, "validateCustomFieldForDisallowedElements");
  /**
   * Set by the constructor and used on every evaluation; the function keeps no other state.
   */
  private final CustomFieldValidator customFieldValidator;

  public ValidateCustomFieldForDisallowedElementsFunction(CustomFieldValidator customFieldValidator) {
    this.customFieldValidator = customFieldValidator;
  }

  @Override
  public String[] getKeywords() {
    return new String[] {"expression", "fieldCalculationType", "fieldTemplateType", "recordTypeUuid",
        "customFieldUuids", "selectedSourceFieldUuids", "isUsedInRecordLevelSecurity"};
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Six or seven arguments are accepted; only the seventh, the record-level security flag, is
    // optional.
    check(value, 6, 7);
    String expression = Type.STRING.castStorage(value[0], context);
    RecordFieldCalculationType fieldCalculationType =
        RecordFieldCalculationType.fromValue(Type.STRING.castStorage(value[1], context));
    RecordFieldTemplateType fieldTemplateType =
        RecordFieldTemplateType.fromValue(Type.STRING.castStorage(value[2], context));
    String rtUuid = Type.STRING.castStorage(value[3], context);
    ImmutableSet customFieldUuids =
        ImmutableSet.ofArray(Type.LIST_OF_STRING.castStorage(value[4], context));
    ImmutableSet selectedSourceFieldUuids =
        ImmutableSet.ofArray(Type.LIST_OF_STRING.castStorage(value[5], context));
    // When the seventh argument is absent the flag is false, so six-argument calls validate as if
    // the field is not used in record-level security.
    boolean isUsedInRecordLevelSecurity = value.length > 6 && value[6].booleanValue();

    // The selected source field UUIDs are passed before the custom field UUIDs here, the reverse
    // of their keyword order, so keep the two positions matched to the validator's parameters.
    CustomFieldValidationResult customFieldValidationResult = customFieldValidator.validateExpression(expression,
        fieldCalculationType, fieldTemplateType, rtUuid, (Set) selectedSourceFieldUuids, (Set) customFieldUuids,
        CustomFieldValidationCategory.DISALLOWED, false, isUsedInRecordLevelSecurity);

    return Type.LIST_OF_STRING.valueOf(customFieldValidationResult.getValidationMessages(context.getLocale()));
  }
}
