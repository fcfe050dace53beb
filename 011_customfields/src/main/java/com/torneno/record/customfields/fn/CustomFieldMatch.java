/*
 * Turns a customFieldMatch call into a CASE query-record expression tree rather than computing a
 * plain value. Keyword arguments are parsed into an ArgumentConfig when the call is deferred, and
 * any problem found there is stored and raised only when evaluation starts. Evaluation checks that
 * a custom-field context is active and evaluates the match value. It then binds that value as
 * fv!value in a child context, turns each case into a condition and a result, and appends the
 * default. The result types are condensed, numeric results are cast when needed, and the flat list
 * (condition, result, ..., default) becomes the CASE parameters.
 */
package com.torneno.record.customfields.fn;

import com.appian.data.client.api.query.Query;
import com.torneno.core.Structure;
import com.torneno.core.data.RecordField;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.record.customfields.fn.validateconditionvaluematchequals.ValidateConditionValueMatchEqualsFunction;
import com.torneno.record.queryrecordconversion.ComplexFilterQueryRecordFunctionCall;
import com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator;
import com.torneno.record.queryrecordconversion.QueryRecordFilterFunctionCall;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.QueryRecordExprTree;
import com.torneno.util.BundleUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Case-like function for custom field definitions. The keyword parameters "value", "equals", "whenTrue", "then" and
 * "default" are converted into a CASE query record expression tree. Each "then" closes a case made of the preceding
 * "equals"/"whenTrue" conditions, which are combined with "or" when there is more than one; "default" supplies the
 * fallback value. "whenTrue", "then" and "default" can refer to the evaluated "value" through fv!value.
 * Example:
 * customFieldMatch(
 *  value: rf!user.name,
 *  equals: "a",
 *  then: 1,
 *  whenTrue: fv!value = "b",
 *  then: 2,
 *  default: 0
 * )
 */
public class CustomFieldMatch extends PublicSpecialFunction {

  public static final String FN_NAME = "customFieldMatch";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.custom-fields.resources";
  private static final Id VALUE_VARIABLE_ID = new Id(Domain.FV, "value");
  /**
   * Eval-state key set to TRUE on the eval path used only while a whenTrue argument is evaluated.
   */
  private static final EvalState.Key<Value> IN_MATCH_WHEN_TRUE = EvalState.generateNameKey("isInMatchWhenTrue");
  private static final Set<Id> IMPLICIT_BINDINGS = Collections.singleton(VALUE_VARIABLE_ID);
  /**
   * Keys are lowercase because getImplicitBindingsForInput lowercases the input before the lookup;
   * value and equals are absent, so they get no fv!value binding.
   */
  private static final Map<String, Set<Id>> IMPLICIT_BINDINGS_MAP = ImmutableMap.of(
      "whentrue", IMPLICIT_BINDINGS, "then", IMPLICIT_BINDINGS, "default", IMPLICIT_BINDINGS);
  private static final String ERROR_MISSING_KEYWORDS = "customFieldMatch.missingKeywords";
  private static final String ERROR_MISSING_THEN = "customFieldMatch.missingThen";
  private static final String ERROR_MISSING_PARAMETER = "customFieldMatch.missingParameter";
  private static final String ERROR_MISSING_THEN_PRECEDENT = "customFieldMatch.missingThenPrecedent";
  private static final String ERROR_TOO_MANY_CASES = "customFieldMatch.tooManyCases";
  private static final String ERROR_MULTIPLE_PARAMETER = "customFieldMatch.multipleParameter";
  private static final String ERROR_OUTSIDE_CUSTOM_FIELD_CONTEXT = "customFieldFunction.outsideCustomFieldContext";
  private static final String ERROR_EQUALS = "customFieldMatch.equals";
  private static final Object[] VALUE_KEYWORD_MSG_PARAMETER = { "value" };
  private static final Object[] MISSING_THEN_MSG_PARAMETERS = new Object[] { "equals", "whenTrue", "then" };
  private static final Object[] DEFAULT_KEYWORD_MSG_PARAMETER = { "default" };
  /**
   * Exceeding this count of then keywords records tooManyCases after the extra case is added. For
   * example, the 51st then records it, and the error is raised only at evaluation.
   */
  private static final Integer ADS_CASE_LIMIT = 50;
  /**
   * Types accepted for the match value and for every then or default result that is not an invalid
   * record field.
   */
  private static final Set<Type> ALLOWED_TYPES = Sets.newHashSet(Type.STRING, Type.INTEGER, Type.DOUBLE, Type.BOOLEAN, Type.DATE,
      Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, Type.TIME);

  /**
   * Parsed arguments plus the first parse error; the copy constructors share this object instead
   * of parsing again.
   */
  private final ArgumentConfig argumentConfig;

  /**
   * Bare instance for the factory's no-argument path: an empty argument list and a configuration
   * with no cases, no values and no recorded error.
   */
  private CustomFieldMatch() {
    super(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName(), new Tree[0]));
    this.argumentConfig = new ArgumentConfig();
  }

  /**
   * Argument problems found by processArgs are stored in the configuration rather than thrown; any
   * exception that still escapes is tagged with this span and the function id.
   */
  private CustomFieldMatch(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    try {
      this.argumentConfig = processArgs(args.getKeywords(), args.getBody());
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    }
  }

  /**
   * Shares the source's parsed configuration; only the cast type differs.
   */
  private CustomFieldMatch(CustomFieldMatch copy, Type castType) {
    super(copy, castType);
    this.argumentConfig = copy.argumentConfig;
  }

  /**
   * The new children keep the configuration parsed from the source's original arguments; the body
   * is not parsed again.
   */
  private CustomFieldMatch(CustomFieldMatch copy, Tree[] body) {
    super(copy, body);
    this.argumentConfig = copy.argumentConfig;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }

  @Override
  public CustomFieldMatch withChildren(Tree[] body) {
    return new CustomFieldMatch(this, body);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    try {
      return doCall(evalPath, context);
    } catch (ExpressionRuntimeException e) {
      throw e.inSpan(this).inFunction(FN_ID);
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e).inSpan(this).inFunction(FN_ID);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    }
  }

  @Override
  public boolean supportsDuplicateKeywords() {
    return true;
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Map<String, Set<Id>> getImplicitBindingsMap() {
    return IMPLICIT_BINDINGS_MAP;
  }

  @Override
  public Set<Id> getImplicitBindingsForInput(String input) {
    // Lowercasing with Locale.US makes the lookup ignore letter case. For example, WhenTrue yields
    // {fv!value} and Equals yields an empty set.
    return getImplicitBindingsMap().getOrDefault(input.toLowerCase(Locale.US), Collections.emptySet());
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns the same instance when the cast type is unchanged, avoiding a needless copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new CustomFieldMatch(this, castType);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    if (body == null) {
      return;
    }
    int l = body.length;
    for (int i = 0; i < l; i++) {
      Tree tree = body[i];
      String keyword = getKeywords().length > i ? getKeywords()[i] : null;
      // A fresh FV child scope for each argument keeps the fv!value placeholder from leaking into
      // value and equals arguments.
      DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, Domain.FV);
      // Only keywords that could have a fv! variable binding will be set
      if (keyword != null && keywordHasFvValueBinding(keyword)) {
        localBindings.set(VALUE_VARIABLE_ID, Structure.unknown());
      }
      tree.discover(localBindings);
      // Invalid UUIDs seen in the child scope are copied up, so the caller's bindings still record
      // them.
      for (String invalidUuid : localBindings.getInvalidUUID()) {
        bindings.invalidUUID(invalidUuid);
      }
    }
    // Registers the call itself as evaluable once every argument has been visited.
    bindings.evaluable(id, null, TokenText.getLine(source));
  }

  private static boolean keywordHasFvValueBinding(String keyword) {
    // The whenTrue, then and default keywords can have fv! variables as part of their expression.
    // Keywords equals and value are evaluated without the fv!value binding.
    String lowerCaseKeyword = keyword.toLowerCase(Locale.US);
    return (lowerCaseKeyword.equals("whentrue")
        || lowerCaseKeyword.equals("then")
        || lowerCaseKeyword.equals("default"));
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Invocation with already evaluated arguments is rejected; results only come from eval0, which
    // works on unevaluated trees.
    throw FunctionException.create(FN_ID, "Function cannot be invoked directly", null);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Re-creating the call with the lexical context runs processArgs again on the same keywords
    // and body.
    return new CustomFieldMatch(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private ArgumentConfig processArgs(String[] keywords, Tree[] body) {
    ArgumentConfig argumentConfig = new ArgumentConfig();
    // If any argument lacks a keyword, parsing stops and only missingKeywords is recorded. With no
    // arguments at all, the loop is skipped and checkForInvalidParameters reports the missing
    // value keyword.
    if (body.length != 0 && (keywords == null || Arrays.stream(keywords).anyMatch(Objects::isNull))) {
      argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_KEYWORDS, new Object[0]);
      return argumentConfig;
    }
    List<WhenData> whens = new ArrayList<>();
    if (keywords != null) {
      for (int i = 0; i < keywords.length; i++) {
        String keyword = keywords[i];
        Tree tree = body[i];
        // Keywords and body are parallel arrays: keywords[i] names body[i], and i is kept as the
        // argument position for eval paths and messages.
        processKeyword(argumentConfig, whens, i, keyword, tree);
      }
    }
    checkForInvalidParameters(argumentConfig, whens);
    return argumentConfig;
  }

  private void checkForInvalidParameters(ArgumentConfig argumentConfig, List<WhenData> whens) {
    // The checks run in priority order and only the first matching one applies; an error already
    // recorded by processKeyword still wins. Example: value: x, equals: 1 leaves one pending
    // condition, so missingThen is chosen even though default is also absent.
    if (!whens.isEmpty()) {
      argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_THEN, MISSING_THEN_MSG_PARAMETERS);
    } else if (argumentConfig.getMatchValue() == null) {
      argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_PARAMETER, VALUE_KEYWORD_MSG_PARAMETER);
    } else if (argumentConfig.getDefaultValue() == null) {
      argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_PARAMETER, DEFAULT_KEYWORD_MSG_PARAMETER);
    }
  }

  private void processKeyword(ArgumentConfig argumentConfig, List<WhenData> whens, int position, String keyword, Tree tree) {
    // Unrecognised keywords fall to the default branch and are ignored. equals and whentrue
    // conditions accumulate in whens until a then closes them.
    switch (keyword.toLowerCase()) {
      case "value":
        argumentConfig.setMatchValue(tree);
        break;
      case "equals":
      case "whentrue":
        whens.add(new WhenData(keyword.toLowerCase(), tree, position));
        break;
      case "then":
        if (whens.isEmpty()) {
          // position + 1 reports a 1-based argument number; for example, a then given as the first
          // argument is reported as 1.
          argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_THEN_PRECEDENT,
            new Object[] { "then", "equals", "whenTrue", position + 1 });
        }
        // The pending list is copied because it is cleared right after. A then with no conditions
        // still adds an empty case, but the recorded error makes doCall throw before that case is
        // evaluated.
        argumentConfig.addCase(new CustomFieldMatchCase(new ArrayList<>(whens), tree, position));
        if (argumentConfig.getCases().size() > ADS_CASE_LIMIT) {
          argumentConfig.setExceptionIfNotPresent(ERROR_TOO_MANY_CASES, null);
        }
        whens.clear();
        break;
      case "default":
        if (!whens.isEmpty()) {
          argumentConfig.setExceptionIfNotPresent(ERROR_MISSING_THEN, MISSING_THEN_MSG_PARAMETERS);
        }
        // Conditions left without a then are reported and then discarded, so they are not attached
        // to any later then.
        whens.clear();
        argumentConfig.setDefaultValue(tree);
        break;
      default:
        break;
    }
  }

  private Value doCall(EvalPath evalPath, AppianScriptContext context) throws ScriptException, ExpressionRuntimeException {
    // Falls back to Locale.US when there is no context.
    ResourceBundle bundle = BundleUtils.getBundle(RESOURCE_BUNDLE, context == null ? Locale.US : context.getLocale());
    // The context check comes before the stored parse error, so a call outside a custom field is
    // reported even when its arguments are also invalid.
    validateInCustomFieldContext(context);
    if (argumentConfig.getExceptionKey() != null) {
      throw new ExpressionRuntimeException(BundleUtils
          .getText(bundle, argumentConfig.getExceptionKey(), argumentConfig.getExceptionParameters()));
    }
    // The match value is evaluated in the plain context and then bound as fv!value for the
    // whenTrue, then and default evaluations.
    Value matchValue = argumentConfig.getMatchValue().eval(evalPath, context).dereference();
    validateMatchValue(matchValue, context);
    AppianScriptContext contextWithFvValueBinding = getContextWithFvValueBinding(context, matchValue);
    List<Value> params = new ArrayList<>();
    List<Type<?>> returnTypes = new ArrayList<>();
    boolean mustCastReturnValues = false;
    for (CustomFieldMatchCase matchCase : argumentConfig.getCases()) {
      // Each case appends its condition and then its result, building [when1, then1, when2, then2,
      // ...]. The cast flag stays true once any result needs a cast.
      params.add(matchCase.getWhenValue(evalPath, context, contextWithFvValueBinding));
      Value thenValue = matchCase.getThenValue(evalPath, contextWithFvValueBinding);
      mustCastReturnValues = handleReturnValue(params, returnTypes, mustCastReturnValues, thenValue, "then");
    }
    // The default is appended last, so n cases give params 2n+1 entries.
    Value defaultValue = externalizeValue(context, argumentConfig.getDefaultValue()
        .eval(evalPath, contextWithFvValueBinding)
        .dereference());
    mustCastReturnValues = handleReturnValue(params, returnTypes, mustCastReturnValues, defaultValue, "default");
    Type returnType = Condense.condenseType(returnTypes);
    // The type checks are skipped when any result is an invalid record field. Such results are
    // missing from returnTypes, so the default index below would no longer line up.
    if (noInvalidReturnValueRecordFields(params)) {
      if (returnType.isVariantOrListOfVariant()) {
        // The default's type is the last entry in returnTypes; all earlier entries are then types,
        // listed together in the conflicting-type error.
        int defaultIndex = returnTypes.size() - 1;
        String thenTypeStrings = returnTypes.subList(0, defaultIndex)
            .stream()
            .map(Type::toString)
            .collect(Collectors.joining(", "));
        String defaultTypeString = returnTypes.get(defaultIndex).toString();
        throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_MATCH_CONFLICTING_PARAM_TYPE, defaultTypeString,
            thenTypeStrings);
      } else if (mustCastReturnValues || !returnTypes.stream().allMatch(Predicate.isEqual(returnType))) {
        // The cast targets Double when the condensed type is Integer, so forced or mixed numeric
        // results end up decimal; any other condensed type is used as its own target.
        Type castType = Type.INTEGER.equals(returnType)? Type.DOUBLE : returnType;
        castParams(params, castType);
      }
    }
    return generateQueryRecordExprTreeCDT(Query.Function.CASE.getName(), params, returnType);
  }

  private void validateMatchValue(Value<?> matchValue, AppianScriptContext context) {
    // Anything that is neither a record field nor a query-record expression tree counts as a
    // literal, so value must reference data rather than a constant.
    if (isLiteralValue(matchValue)) {
      throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_MATCH_VALUE_LITERAL,
        getLiteralValueErrorMessageReplacement(matchValue, context));
    }
    Type valueType = GetCustomFieldParameterReturnTypeFunction.getReturnType(matchValue);
    // Invalid record fields skip the allowed-type check here.
    if (!isInvalidRecordField(matchValue) && !ALLOWED_TYPES.contains(valueType)) {
      Locale locale = context == null ? Locale.US : context.getLocale();
      String valueTypeString = TypenameForDisplay.typeToString(valueType, locale);
      throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_MATCH_INVALID_PARAM_TYPE, valueTypeString, "value");
    }
  }

  private String getLiteralValueErrorMessageReplacement(Value matchValue, AppianScriptContext context) {
    // Non-null values are shown through the context. A null value is reported as empty text when
    // its raw payload is an empty string, and as the word null otherwise.
    if (!matchValue.isNull()) {
      return matchValue.toString(context);
    } else if ("".equals(matchValue.getValue())) {
      return "";
    }
    return "null";
  }

  private boolean handleReturnValue(List<Value> params, List<Type<?>> returnTypes, boolean mustCastReturnValues, Value returnValue,
      String keyword) {
    Type returnType = GetCustomFieldParameterReturnTypeFunction.getReturnType(returnValue);
    // Invalid record fields are still added to params, but they are neither type-checked nor added
    // to returnTypes.
    if (!isInvalidRecordField(returnValue)) {
      if (!ALLOWED_TYPES.contains(returnType)) {
        throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_MATCH_INVALID_PARAM_TYPE, returnType, keyword);
      }
      returnTypes.add(returnType);
    }
    params.add(returnValue);
    // The value is unwrapped from any variant first, so the cast test sees the underlying field or
    // tree type.
    return mustCastReturnValues || returnValueRequiresTypeCast(Devariant.devariant(returnValue));
  }

  private boolean noInvalidReturnValueRecordFields(List<Value> params) {
    // Visits only result positions: odd indices hold then values and the last index holds the
    // default. Example: two cases give five params, so indices 1, 3 and 4 are checked while
    // conditions at 0 and 2 are skipped.
    for (int i = 1; i < params.size(); i++) {
      if ((i % 2 == 0) && i != params.size() - 1) {
        continue;
      }
      if (isInvalidRecordField(params.get(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isInvalidRecordField(Value value) {
    return value.getValue() instanceof RecordField &&
        !((RecordField) value.getValue()).getRecordFieldData().isValid();
  }

  private boolean returnValueRequiresTypeCast(Value value) {
    // Integer or decimal results need a cast when they are nested query trees or query-time
    // calculated record fields; literals and other record fields do not.
    Type returnType = GetCustomFieldParameterReturnTypeFunction.getReturnType(value);
    if (Type.INTEGER.equals(returnType) || Type.DOUBLE.equals(returnType)) {
      if (QueryRecordExprTreeConstants.QNAME.equals(value.getType().getQName())) {
        return true;
      } else if (Type.RECORD_FIELD.equals(value.getType())) {
        RecordField recordField = (RecordField) value.getValue();
        if (RecordFieldCalculationType.QUERY_TIME.equals(recordField.getRecordFieldData().getFieldCalculationType())) {
          return true;
        }
      }
    }
    return false;
  }

  private void castParams(List<Value> params, Type castType) {
    // Uses the same index pattern as noInvalidReturnValueRecordFields, so only then values and the
    // default are cast and conditions are left alone.
    for (int i = 1; i < params.size(); i++) {
      if ((i % 2 == 0) && i != params.size() - 1) {
        continue;
      }
      castParam(params, castType, i);
    }
  }

  private void castParam(List<Value> params, Type castType, int i) {
    Value currentParam = params.get(i);
    Type paramReturnType = GetCustomFieldParameterReturnTypeFunction.getReturnType(currentParam);
    Value devariantedParam = Devariant.devariant(currentParam);
    boolean isRecordField = Type.RECORD_FIELD.equals(devariantedParam.getType());
    boolean isCustomRecordFieldFunction = QueryRecordExprTreeConstants.QNAME.equals(devariantedParam.getType().getQName());
    // Record fields and nested trees cannot be converted directly, so they are only wrapped when
    // the target is Double; for any other target they stay unchanged.
    if (isRecordField || isCustomRecordFieldFunction) {
      if (Type.DOUBLE.equals(castType) && requiresCastToDecimal(paramReturnType, devariantedParam, isCustomRecordFieldFunction)) {
        params.set(i, wrapInDecimalConversionTree(currentParam));
      }
    } else if (!castType.equals(currentParam.getType())) {
      // Literals are converted only when their type differs from the target; for example, an
      // Integer 1 becomes the Double 1.0 when the target is Double.
      params.set(i, castType.fromTypedValue(currentParam.toTypedValue()));
    }
  }

  /**
   * Precondition: when isCustomRecordFieldFunction is false, the value must be a record field,
   * because the final test casts it to RecordField.
   */
  private boolean requiresCastToDecimal(Type paramReturnType, Value devariantedParam, boolean isCustomRecordFieldFunction) {
    return isCustomRecordFieldFunction || // nested query expressions are always wrapped
        !Type.DOUBLE.equals(paramReturnType) || // cast to decimal if the record field isn't already a decimal
          RecordFieldCalculationType.QUERY_TIME.equals(((RecordField) devariantedParam.getValue())
              .getRecordFieldData().getFieldCalculationType());
  }

  private Value wrapInDecimalConversionTree(Value param) {
    // Expresses the value as MULT(1.0, param) with a Double return type; for example, an integer
    // field holding 3 is represented as 1.0 times 3.
    return generateQueryRecordExprTreeCDT(Query.Function.MULT.getName(), ImmutableList.of(Type.DOUBLE.valueOf(1.0), param), Type.DOUBLE);
  }

  private void validateInCustomFieldContext(AppianScriptContext context) {
    // Requires the custom-fields context attribute to be present and not FALSE; a null context or
    // a missing attribute both lead to the error below.
    Value customFieldContext = context == null? null :
        context.getAttributeOrNull(NestedCustomFieldEvaluator.CUSTOM_FIELDS_CONTEXT_VARIABLE_ID);
    if (customFieldContext != null && !customFieldContext.equals(Value.FALSE)) {
      return;
    }
    throw new ExpressionRuntimeException(ResourceFromBundleAppianInternal.getInternationalizedValue(RESOURCE_BUNDLE,
        ERROR_OUTSIDE_CUSTOM_FIELD_CONTEXT, context == null? Locale.US : context.getLocale(), new Object[0]));
  }

  private AppianScriptContext getContextWithFvValueBinding(AppianScriptContext context, Value value) {
    // Builds a child context that inherits everything from context and adds only the fv!value
    // binding.
    return AppianScriptContextBuilder.init()
        .parent(context)
        .bindings(new AppianBindings(VALUE_VARIABLE_ID, value))
        .build();
  }

  public static SpecialFactory getSpecialFactory() {
    // The no-argument path yields the bare instance. The other path passes null lexical context,
    // leaving argument parsing to defer0.
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new CustomFieldMatch();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new CustomFieldMatch(null, null, source, id, args);
      }
    };
  }

  private static boolean isLiteralValue(Value<?> value) {
    Type<?> type = value.getType();
    // A value is literal unless its type is RECORD_FIELD or it carries the query-record expression
    // tree QName.
    return !Type.RECORD_FIELD.equals(type) && !QueryRecordExprTreeConstants.QNAME.equals(type.getQName());
  }

  private static Value externalizeValue(AppianScriptContext context, Value value) {
    // Record fields and query trees pass through unchanged; only non-null literals are
    // externalized through the context.
    if (!value.isNull() && isLiteralValue(value)) { // Null values are not externalized
      return value.external(context);
    }
    return value;
  }

  private static Value generateQueryRecordExprTreeCDT(String mappingFunction, List<Value> parameters, Type returnType) {
    // Every tree built here, whether CASE, or, = or MULT, goes through this one constructor path,
    // which sets the mapping function, parameters and return type.
    QueryRecordExprTree qrt = new QueryRecordExprTree();
    qrt.setMappingFunction(mappingFunction);
    qrt.setParameters(parameters);
    qrt.setReturnType(returnType);
    return qrt.toValue();
  }

  private static final class ArgumentConfig {

    /**
     * Cases are kept in the order their then keywords appear, which fixes the order of the
     * condition/result pairs in params.
     */
    private final List<CustomFieldMatchCase> cases = new LinkedList<>();
    private Tree matchValue;
    private Tree defaultValue;
    /**
     * The first recorded validation error key; null means the arguments parsed without a recorded
     * problem.
     */
    private String exceptionKey;
    private Object[] exceptionParameters;

    public Tree getMatchValue() {
      return matchValue;
    }

    public void setMatchValue(Tree matchValue) {
      // A repeated value keyword records multipleParameter, but the later tree still replaces the
      // earlier one.
      if (this.matchValue != null) {
        this.setExceptionIfNotPresent(ERROR_MULTIPLE_PARAMETER, VALUE_KEYWORD_MSG_PARAMETER);
      }
      this.matchValue = matchValue;
    }

    public List<CustomFieldMatchCase> getCases() {
      return cases;
    }

    public void addCase(CustomFieldMatchCase matchCase) {
      cases.add(matchCase);
    }

    public Tree getDefaultValue() {
      return defaultValue;
    }

    public void setDefaultValue(Tree defaultValue) {
      if (this.defaultValue != null) {
        this.setExceptionIfNotPresent(ERROR_MULTIPLE_PARAMETER, DEFAULT_KEYWORD_MSG_PARAMETER);
      }
      this.defaultValue = defaultValue;
    }

    public void setExceptionIfNotPresent(String key, Object[] parameters) {
      // Key and parameters are filled independently, and each keeps the first non-null value it is
      // given.
      if (this.exceptionKey == null) {
        this.exceptionKey = key;
      }
      if (this.exceptionParameters == null) {
        this.exceptionParameters = parameters;
      }
    }

    public String getExceptionKey() {
      return exceptionKey;
    }

    public Object[] getExceptionParameters() {
      return exceptionParameters;
    }
  }

  private static final class CustomFieldMatchCase {

    private final List<WhenData> whens;
    private final Tree then;
    /**
     * Argument index of the then keyword, added to the eval path when the result is evaluated.
     */
    private final int thenIndex;

    CustomFieldMatchCase(List<WhenData> whenClause, Tree thenValue, int thenIndex) {
      this.whens = whenClause;
      this.then = thenValue;
      this.thenIndex = thenIndex;
    }

    public Value getWhenValue(EvalPath evalPath, AppianScriptContext context, AppianScriptContext contextWithFvValueBinding)
        throws ScriptException {
      // A single condition is used as is. Several are joined into one Boolean or tree: for
      // example, equals: "a", equals: "b" becomes or(=(value,"a"), =(value,"b")).
      if (whens.size() == 1) {
        EvalPath updatedEvalPath = evalPath.addPosition(whens.get(0).index);
        return whens.get(0).convertToWhenValue(updatedEvalPath, context, contextWithFvValueBinding);
      }
      List<Value> whensAsValues = new ArrayList<>();
      for (WhenData when : whens) {
        EvalPath updatedEvalPath = evalPath.addPosition(when.index);
        whensAsValues.add(when.convertToWhenValue(updatedEvalPath, context, contextWithFvValueBinding));
      }
      return generateQueryRecordExprTreeCDT("or", whensAsValues, Type.BOOLEAN);
    }

    public Value getThenValue(EvalPath evalPath, AppianScriptContext contextWithFvValueBinding) throws ScriptException {
      EvalPath updatedEvalPath = evalPath.addPosition(thenIndex);
      return externalizeValue(contextWithFvValueBinding, then.eval(updatedEvalPath, contextWithFvValueBinding).dereference());
    }
  }

  private static final class WhenData {

    public final String keyword;
    public final Tree whenTree;
    public final int index;

    private WhenData(String keyword, Tree whenTree, int index) {
      this.keyword = keyword;
      this.whenTree = whenTree;
      this.index = index;
    }

    private Value convertToWhenValue(EvalPath evalPath, AppianScriptContext context, AppianScriptContext contextWithFvValueBinding)
        throws ScriptException {
      if ("equals".equals(keyword)) {
        // The match value is read back from the fv!value binding instead of being evaluated again.
        Value matchValue = ((Value) contextWithFvValueBinding.getBindings().get(VALUE_VARIABLE_ID)).dereference();
        // equals is evaluated in the outer context, so it cannot see fv!value; it is externalized
        // and validated against the match value with the = operator.
        Value equalsValue = externalizeValue(context, whenTree.eval(evalPath, context).dereference());
        ValidateConditionValueMatchEqualsFunction.validateValueOrEqualsParameter(matchValue, equalsValue, false, "=", context);
        return generateQueryRecordExprTreeCDT(
            "=",
            Arrays.asList(matchValue, equalsValue),
            Type.BOOLEAN);
      } else {
        // whenTrue is evaluated with fv!value bound and the in-match-whenTrue flag set on the eval
        // path.
        EvalPath evalPathWithContext = evalPath.putEvalState(IN_MATCH_WHEN_TRUE, Value.TRUE);
        Value evaluatedWhenTrue = whenTree.eval(evalPathWithContext, contextWithFvValueBinding).dereference();
        // An invalid record field is passed through unchanged and is not wrapped.
        if (isInvalidRecordField(evaluatedWhenTrue)) {
          return evaluatedWhenTrue;
        } else if (QueryRecordExprTreeConstants.QNAME.equals(evaluatedWhenTrue.getType().getQName())) {
          QueryRecordExprTree queryRecordExprTree = new QueryRecordExprTree(Devariant.devariant(evaluatedWhenTrue));
          // Trees whose mapping function is a supported filter or complex-filter function are
          // already conditions. The first check compares the name as is; the second compares it
          // lowercased.
          if (QueryRecordFilterFunctionCall.SUPPORTED_MAPPING_FUNCTIONS.contains(queryRecordExprTree.getMappingFunction())
              || ComplexFilterQueryRecordFunctionCall.SUPPORTED_MAPPING_FUNCTIONS.contains(queryRecordExprTree.getMappingFunction().toLowerCase())) {
            return evaluatedWhenTrue;
          } else if (Type.BOOLEAN.equals(GetCustomFieldParameterReturnTypeFunction.getReturnType(evaluatedWhenTrue))) {
            return generateQueryRecordExprTreeCDT(
                "=",
                Arrays.asList(evaluatedWhenTrue, Value.TRUE),
                Type.BOOLEAN);
          }
        } else if (Type.RECORD_FIELD.equals(evaluatedWhenTrue.getType()) &&
            Type.BOOLEAN.equals(GetCustomFieldParameterReturnTypeFunction.getReturnType(evaluatedWhenTrue))) {
          return generateQueryRecordExprTreeCDT(
              "=",
              Arrays.asList(evaluatedWhenTrue, Value.TRUE),
              Type.BOOLEAN);
        }
      }
      // Reached by any whenTrue result that matches none of the accepted shapes, such as a literal
      // or a non-Boolean field; the equals path never gets here.
      throw new ExpressionRuntimeException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_MATCH_WHEN_TRUE_INVALID_TYPE);
    }
  }
}
