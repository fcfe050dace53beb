/*
 * Checks an evaluated filter constant against a field type and operator, and reports the outcome
 * as a value instead of throwing. Validation is delegated to
 * QueryTimeCustomFieldFilterValueValidator. A failure with the between-length, type-mismatch or
 * in/not-in-scalar error code is mapped to a message from the custom-fields bundle. Any other
 * failure uses the exception's own localized message. A valid constant yields a null value.
 * Messages use the context's locale, or US English when the context is null.
 */
package com.torneno.record.customfields.fn;

import static com.torneno.core.expr.portable.Type.NULL;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_IN_NOT_IN_SCALAR;
import static com.torneno.suiteapi.common.exceptions.ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_TYPE_MISMATCH;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.validation.QueryFilterValueValidationException;
import com.torneno.record.query.validation.QueryTimeCustomFieldFilterValueValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Validates an evaluated filter constant against a field type and operator.
 * Returns a localized error message, or null if the constant is valid.
 */
public class ValidateAggregationFilterConstantFunction extends Function {
  public static final String FN_NAME = "validateAggregationFilterConstant";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String[] KEYWORDS = {"fieldType", "operator", "evaluatedConstantValue"};

  private static final String BETWEEN = "between";
  private static final String CUSTOM_FIELD_RESOURCE_BUNDLE = "text.java.com.torneno.core.custom-fields.resources";
  private static final String VQE_RESOURCE_BUNDLE = "text.java.com.torneno.core.designer.visualQueryDesign";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly three arguments are required, by position in KEYWORDS order: field type, operator,
    // evaluated constant.
    check(value, 3, 3);

    Type fieldType = Type.TYPE.castStorage(value[0], context);
    String operator = Type.STRING.castStorage(value[1], context);
    Value constant = value[2];

    // The bundle is loaded before validation, so it is read even when the constant turns out to be
    // valid.
    ResourceBundle bundle = BundleUtils.getBundle(CUSTOM_FIELD_RESOURCE_BUNDLE, context == null ? Locale.US : context.getLocale());
    try {
      QueryTimeCustomFieldFilterValueValidator.validateValueOrThrow(fieldType, operator, constant);
    } catch (QueryFilterValueValidationException e) {
      ErrorCode errorCode = e.getErrorCode();
      // The between-length message takes the range label from getBetweenType as its only
      // parameter.
      if (RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_BETWEEN_LENGTH.equals(errorCode)) {
        return STRING.valueOf(
            BundleUtils.getText(
                bundle,
                "aggregateRelatedRecordFields.filter.value.between.constantIncorrectLength",
                new String[] {getBetweenType(fieldType, context)}));

      } else if (RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_TYPE_MISMATCH.equals(errorCode)) {
        return STRING.valueOf(
            BundleUtils.getText(
                bundle,
                "aggregateRelatedRecordFields.filter.value.typeMismatch"));

      } else if(RECORD_TYPE_CUSTOM_FIELD_FILTER_VALUE_IN_NOT_IN_SCALAR.equals(errorCode)) {
        // The in/not-in message names the operator exactly as it was passed in.
        return STRING.valueOf(
            BundleUtils.getText(
                bundle,
                "aggregateRelatedRecordFields.filter.value.inNotIn.scalarConstant",
                new String[] {operator}));
      } else {
        // Error codes without a dedicated mapping fall back to the exception's own localized text.
        return STRING.valueOf(
            e.getLocalizedMessage(context == null ? Locale.US : context.getLocale()));
      }
    }

    // A null result means the constant passed validation.
    return NULL.nullValue();
  }

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  /**
   * For TIMESTAMP or DATE fields this returns the localized date-range label from the visual query
   * bundle; every other type, such as INTEGER, gets the literal "between".
   */
  private static String getBetweenType(Type fieldType, AppianScriptContext context) {
    if (fieldType.equals(Type.TIMESTAMP) || fieldType.equals(Type.DATE)){
      ResourceBundle bundle = BundleUtils.getBundle(VQE_RESOURCE_BUNDLE, context == null ? Locale.US : context.getLocale());
      return BundleUtils.getText(bundle, "dialog.filtersgrid.operator.daterange");
    }
    return BETWEEN;
  }
}
