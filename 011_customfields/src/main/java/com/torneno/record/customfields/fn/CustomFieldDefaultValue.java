package com.torneno.record.customfields.fn;

import static com.torneno.core.expr.EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
import static com.torneno.core.expr.exceptions.ParameterCountException.checkBackwardsCompatible;
import static com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal.getInternationalizedValue;
import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.expr.portable.Type.DATE;
import static com.torneno.core.expr.portable.Type.DATE_WITH_TZ;
import static com.torneno.core.expr.portable.Type.DOUBLE;
import static com.torneno.core.expr.portable.Type.GROUP;
import static com.torneno.core.expr.portable.Type.INTEGER;
import static com.torneno.core.expr.portable.Type.NULL;
import static com.torneno.core.expr.portable.Type.RECORD_FIELD;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.core.expr.portable.Type.TIME;
import static com.torneno.core.expr.portable.Type.TIMESTAMP;
import static com.torneno.core.expr.portable.Type.TIMESTAMP_WITH_TZ;
import static com.torneno.core.expr.portable.Type.USERNAME;
import static com.torneno.core.expr.portable.Type.USER_OR_GROUP;
import static com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator.CUSTOM_FIELDS_CONTEXT_VARIABLE_ID;

import com.appian.data.client.api.query.Query;
import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.SupportsProjection;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.QueryRecordExprTree;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Special function that takes two or more parameters: a "value" and one or more "default" values.
 * If the value is null, then we will default to using the value of the "default" keyword.
 * If the value is not null, then we will return the value of that parameter (using the same logic as coalesce).
 * Can only be evaluated within a CustomFieldEvaluator (so we know that the first param is a field reference).
 */
public final class CustomFieldDefaultValue extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "customFieldDefaultValue";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String VALUE_KEYWORD = "value";
  private static final String DEFAULT_KEYWORD = "default";
  private static final int MIN_PARAMS = 2;
  private static final int MAX_PARAMS = Integer.MAX_VALUE;
  private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.custom-fields.resources";

  private static final String OUTSIDE_CONTEXT_PROPERTY_KEY = "customFieldFunction.outsideCustomFieldContext";
  private static final String LITERAL_VALUE_PROPERTY_KEY = "customFieldDefaultValue.value.literal";
  private static final String ALL_DEFAULTS_NULL_PROPERTY_KEY = "customFieldDefaultValue.default.allNull";

  /**
   * Every parameter's return type must be in this set. NULL is included so null defaults pass the
   * check. USER_OR_GROUP is not, and getFunctionReturnType also rejects a mix of USERNAME and
   * GROUP that condenses to it.
   */
  private static final Set<Type> ALLOWED_TYPES =
      Sets.newHashSet(
          STRING,
          INTEGER,
          DOUBLE,
          BOOLEAN,
          DATE,
          DATE_WITH_TZ,
          TIMESTAMP,
          TIMESTAMP_WITH_TZ,
          TIME,
          USERNAME,
          GROUP,
          NULL);

  /**
   * Both instances start without a lexical path or context; defer0 later binds those.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new CustomFieldDefaultValue();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new CustomFieldDefaultValue(null, null, source, id, args);
      }
    };
  }

  private CustomFieldDefaultValue() {
    // Built with an empty argument list, so eval on this instance fails the parameter checks.
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName(), new Tree[] {}));
  }

  private CustomFieldDefaultValue(
      EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private CustomFieldDefaultValue(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  private CustomFieldDefaultValue(CustomFieldDefaultValue copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public CustomFieldDefaultValue withChildren(Tree[] body) {
    return new CustomFieldDefaultValue(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns this instance when the cast type is unchanged, so no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new CustomFieldDefaultValue(this, castType);
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public boolean supportsDuplicateKeywords() {
    // "default" may repeat. A repeated "value" is rejected in processKeywordedParams instead.
    return true;
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    try {
      // The first parameter value must be a record field. We only expect to see this function evaluated in a custom field
      // expression, so let's validate we are in that context, to prevent it from potentially being used elsewhere.
      validateInCustomFieldContext(context);

      int paramsLength = body.length;
      List<Value> params = Lists.newArrayListWithCapacity(paramsLength);
      List<Type<?>> paramReturnTypes = Lists.newArrayListWithCapacity(paramsLength);

      // Check param counts, process params
      processParameters(body, params, paramReturnTypes, context);

      // Return a query record expr tree with the param(s) and coalesce function
      Type<?> functionReturnType = getFunctionReturnType(params, paramReturnTypes);
      // The result is not the coalesced value itself but an expression tree describing a COALESCE
      // over the kept parameters.
      return buildQueryRecordExprTreeCDT(params, functionReturnType);
    }
    catch (ExpressionRuntimeException e) {
      throw addFunctionContext(e);
    }
  }

  // Verifies that we are in the context of a custom field.
  // This attribute value gets populated in custom field evaluation.
  private void validateInCustomFieldContext(AppianScriptContext context) {
    Value customFieldContext = context.getAttributeOrNull(CUSTOM_FIELDS_CONTEXT_VARIABLE_ID);
    // Inside a custom field only when the attribute is present and not FALSE; a missing attribute
    // counts as outside.
    if (customFieldContext != null && !customFieldContext.equals(Value.FALSE)) {
      return;
    }
    throw new ExpressionRuntimeException(
        getInternationalizedValue(
            RESOURCE_BUNDLE,
            OUTSIDE_CONTEXT_PROPERTY_KEY,
            context.getLocale()));
  }

  /**
   * Anything that is neither a record field nor a query record expression tree counts as a
   * literal, null included.
   */
  private boolean isNullOrLiteralValue(Value<?> value) {
    Type<?> type = value.getType();
    return !RECORD_FIELD.equals(type) && !QueryRecordExprTreeConstants.QNAME.equals(type.getQName());
  }

  private boolean isNonNullLiteralValue(Value<?> value) {
    return !value.isNull() && isNullOrLiteralValue(value);
  }

  private String getLiteralValueErrorMessageReplacement(Value valueParam, AppianScriptContext context) {
    if (!valueParam.isNull()) {
      return valueParam.toString(context);
    }
    // A null whose stored value is an empty string is shown as empty text rather than as "null".
    if ("".equals(valueParam.getValue())) {
      return "";
    }
    return "null";
  }

  private Type<?> getParamReturnType(Value<?> value, boolean isValueParam) {
    Type<?> returnType = GetCustomFieldParameterReturnTypeFunction.getReturnType(value);
    if (!ALLOWED_TYPES.contains(returnType)) {
      String parameterName = isValueParam ? "value" : "default";
      throw new ExpressionRuntimeException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DEFAULT_VALUE_INVALID_PARAM_TYPE,
          new Object[] {returnType, parameterName});
    }
    return returnType;
  }

  private Type<?> getFunctionReturnType(List<Value> params, List<Type<?>> paramTypes) {
    // Same types condense to that type, and conflicting ones to variant. For example, an INTEGER
    // field with a STRING default gives variant and fails below.
    Type<?> returnType = Condense.condenseType(paramTypes);

    // We should also ignore invalid record fields
    if (noInvalidRecordFieldsBeforeLiteral(params) &&
        // conflicting param types condense to variant; a mix of User and Group is rejected as well
        (returnType.isVariantOrListOfVariant() || returnType.equals(USER_OR_GROUP))) {
      String valueTypeString = paramTypes.get(0).toString();
      String defaultTypeStrings = paramTypes.subList(1, paramTypes.size()).stream()
          .map(Type::toString)
          .collect(Collectors.joining(", "));
      throw new ExpressionRuntimeException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DEFAULT_VALUE_CONFLICTING_PARAM_TYPE,
          new Object[] {valueTypeString, defaultTypeStrings});
    }
    return returnType;
  }

  private boolean noInvalidRecordFieldsBeforeLiteral(List<Value> params) {
    // Looks only at kept parameters; null or unreachable ones were already dropped.
    return params.stream().noneMatch(this::isInvalidRecordField);
  }

  private boolean isInvalidRecordField(Value value) {
    return value.getValue() instanceof RecordField &&
        !((RecordField)value.getValue()).getRecordFieldData().isValid();
  }

  private Value buildQueryRecordExprTreeCDT(List<Value> params, Type returnType) {
    QueryRecordExprTree qrt = new QueryRecordExprTree();
    qrt.setMappingFunction(Query.Function.COALESCE.getName());
    qrt.setParameters(params);
    qrt.setReturnType(returnType);
    return qrt.toValue();
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new CustomFieldDefaultValue(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private void processParameters(Value[] body, List<Value> params, List<Type<?>> paramTypes, AppianScriptContext context) {
    // If there are no keywords, fall back to support old positional parameters
    // (First param = value, all subsequent params = default)
    String[] actualKeywords = getKeywords();
    // No keywords means a positional call: the first argument is the value and every later one is
    // a default.
    if (actualKeywords == null) {
      // check our param count here if necessary
      checkBackwardsCompatible(body, MIN_PARAMS, MAX_PARAMS);
      // Once a non-null literal is seen, every later parameter becomes unreachable.
      boolean foundNonNullLiteral = false;
      for (int i = 0; i < body.length; i++) {
        Value val = body[i];
        foundNonNullLiteral = processSingleParam(val, params, paramTypes, context, foundNonNullLiteral, i == 0);
      }
    }
    else {
      processKeywordedParams(body, params, paramTypes, context, actualKeywords);
    }

    // We need to make sure we added at least two expr tree trees to the list.
    // Otherwise this isn't supported (because that could just be expressed by a coalesce function)
    if (params.size() < 2) {
      throw new ExpressionRuntimeException(getInternationalizedValue(
          RESOURCE_BUNDLE,
          ALL_DEFAULTS_NULL_PROPERTY_KEY,
          context.getLocale()));
    }
  }

  private void processKeywordedParams(
      Value[] body, List<Value> params, List<Type<?>> paramTypes, AppianScriptContext context, String[] actualKeywords) {
    boolean hasValueKeyword = false, hasDefaultKeyword = false;
    boolean foundNonNullLiteral = false;
    // Holds only the most recent deferred default error; earlier ones are overwritten.
    ExpressionRuntimeException typeException = null;
    // Keywords line up with body by index. Matching is case-insensitive, and keywords other than
    // value/default are ignored.
    for (int i = 0; i < actualKeywords.length; i++ ) {
      String keyword = actualKeywords[i];

      if (VALUE_KEYWORD.equalsIgnoreCase(keyword)) {
        // make sure no duplicate values
        if (hasValueKeyword) {
          throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DEFAULT_VALUE_MULTIPLE_VALUES);
        }

        hasValueKeyword = true;
        // Inserted at index 0 even if defaults came first, so the value stays the first coalesce
        // argument.
        processSingleParam(body[i], params, paramTypes, context, false, true);
        // If a default given before the value had a type error, throw it once the value itself passed
        if (typeException != null) {
          // A deferred default error surfaces only after the value passes its own checks. With no
          // value keyword, the missing-parameter error is thrown instead.
          throw typeException;
        }
      }
      else if (DEFAULT_KEYWORD.equalsIgnoreCase(keyword)) {
        hasDefaultKeyword = true;
        try {
          foundNonNullLiteral = processSingleParam(body[i], params, paramTypes, context, foundNonNullLiteral, false);
        }
        catch (ExpressionRuntimeException e) {
          // Defer type errors of defaults that come before the value, so errors from the value are thrown first
          if (hasValueKeyword) {
            throw e;
          }
          typeException = e;
        }
      }
    }

    if (!hasValueKeyword) {
      throw new ExpressionRuntimeException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DEFAULT_VALUE_MISSING_PARAMETER,
          new Object[] {VALUE_KEYWORD});
    }
    if (!hasDefaultKeyword) {
      throw new ExpressionRuntimeException(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DEFAULT_VALUE_MISSING_PARAMETER,
          new Object[] {DEFAULT_KEYWORD});
    }
  }

  private boolean processSingleParam(
      Value val, List<Value> params, List<Type<?>> paramTypes, AppianScriptContext context, boolean foundNonNullLiteral, boolean isValueParam) {
    // The value parameter must be a record field or an expression tree. Null or literal values are
    // rejected, naming the offending value.
    if (isValueParam && isNullOrLiteralValue(val)) {
      throw new ExpressionRuntimeException(
          getInternationalizedValue(
              RESOURCE_BUNDLE,
              LITERAL_VALUE_PROPERTY_KEY,
              context.getLocale(),
              getLiteralValueErrorMessageReplacement(val, context)));
    }

    // If the field is invalid, we intentionally do not check types because we can't resolve the
    // return type without a valid source
    if (!isInvalidRecordField(val)) {
      // Gather return types for all params except invalid record fields
      // isValueParam only names the offending parameter in the error message
      paramTypes.add(getParamReturnType(val, isValueParam));
    }

    // We should drop any parameters that are NULL, or that occur after a non-null literal,
    // because we can never hit these parameters.
    if (!foundNonNullLiteral && !val.isNull()) {
      // Types above are checked even for dropped parameters, so an unreachable default still needs
      // an allowed, compatible type.
      Value externalizedValue = val.external(context);
      // Must externalize before adding to tree of coalesce arguments!
      if (isValueParam) {
        params.add(0, externalizedValue);
      }
      else {
        params.add(externalizedValue);
      }
    }

    // Set after this parameter is kept, so the first non-null literal stays. For example, (field,
    // 5, 6) keeps field and 5 and drops 6.
    foundNonNullLiteral |= isNonNullLiteralValue(val);
    return foundNonNullLiteral;
  }

  private ExpressionRuntimeException addFunctionContext(ExpressionRuntimeException e) {
    // Adds this call's span and function id to the error.
    return e.inSpan(this).inFunction(FN_ID);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
