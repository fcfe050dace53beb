/*
 * Checks a custom field's expression text and collects the problems it finds as exceptions inside
 * a result object, without throwing them. Discovery runs first and records the functions, rules,
 * constants, record variables and record field references that the expression uses. The
 * calculation type then picks a query-time or write-time path. On each path the validation
 * category decides whether the "disallowed" checks, the "required" checks, or both are run.
 * Function checks use one of four injected supported-function lookups, and they group rejected
 * names by error code. A discovery failure returns a single generic error instead.
 */
package com.torneno.record.customfields.validation;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.MeasureConstants;
import com.torneno.core.expr.portable.cdt.QueryRecordExprTreeConstants;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.cdt.RecordFieldTemplateType;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.record.customfields.CustomFieldSupportedFunctionsLookup;
import com.torneno.record.queryrecordconversion.NestedCustomFieldEvaluator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The only instance state is the four lookups set in the constructor, and every other value comes
 * from method parameters or from the discovery bindings of the current call.
 */
public class CustomFieldValidatorImpl implements CustomFieldValidator {

  /**
   * Holds lowercase names, since getDisallowedFunctionErrorCode lowercases before it matches. A
   * rejected name found here gets the today/now error code unless the RLS or query-time custom
   * field sets match it first.
   */
  private final static Set<String> DISALLOWED_TODAY_NOW_FUNCTIONS = ImmutableSet.of(
      "today",
      "now"
  );

  /**
   * A rejected function found here always gets the WRITE_TIME_CF_FUNCTION code, because
   * getDisallowedFunctionErrorCode checks this set before the others.
   */
  private final static Set<String> QUERY_TIME_CF_FUNCTIONS = ImmutableSet.<String>builder()
      .add(
          "a!customfielddatediff",
          "a!customfielddefaultvalue",
          "a!customfieldsum",
          "a!customfieldsubtract",
          "a!customfieldmultiply",
          "a!customfielddivide",
          "a!customfieldmatch",
          "a!customfieldcondition",
          "a!customfieldconcat",
          "a!customfieldlogicalexpression"
      )
      .build();

  /**
   * Used only when the field is used in record-level security. "today" and "now" are also in the
   * today/now set, but this set is checked first, so under RLS they get the RLS error code.
   */
  private final static Set<String> DISALLOWED_QUERY_TIME_CF_RLS_FUNCTIONS = ImmutableSet.<String>builder()
      .add(
          "local",
          "today",
          "now",
          "timezoneid",
          "timezone",
          "rand"
      )
      .build();

  /**
   * Decides whether a single rejected name is passed as a bare argument instead of a bracketed set
   * string. For example, only "now" under the today/now code gives "now", while only "foo" under
   * DISALLOWED_FUNCTION gives "[foo]". Codes missing from this map are treated as false.
   */
  public static final Map<ErrorCode, Boolean> ERROR_CODE_TO_SHOULD_UNWRAP_SINGLE_ARG =
      ImmutableMap.of(
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_WRITE_TIME_TODAY_NOW, true,
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_WRITE_TIME_CF_FUNCTION, true,
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DISALLOWED_FUNCTION, false,
          ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DISALLOWED_RLS_FUNCTION, false
      );

  /**
   * Each lookup is asked whether a lowercased function name is supported. Write-time fields use
   * this one, query-time fields use the import or editor lookup based on isImport, and RLS use
   * replaces both query-time lookups.
   */
  private final CustomFieldSupportedFunctionsLookup writeTimeCustomFieldSupportedFunctionsLookup;
  private final CustomFieldSupportedFunctionsLookup queryTimeImportCustomFieldSupportedFunctionsLookup;
  private final CustomFieldSupportedFunctionsLookup queryTimeEditorCustomFieldSupportedFunctionsLookup;
  private final CustomFieldSupportedFunctionsLookup recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup;

  public CustomFieldValidatorImpl(
      CustomFieldSupportedFunctionsLookup writeTimeCustomFieldSupportedFunctionsLookup,
      CustomFieldSupportedFunctionsLookup queryTimeImportCustomFieldSupportedFunctionsLookup,
      CustomFieldSupportedFunctionsLookup queryTimeEditorCustomFieldSupportedFunctionsLookup,
      CustomFieldSupportedFunctionsLookup recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup
  ) {
    this.writeTimeCustomFieldSupportedFunctionsLookup = writeTimeCustomFieldSupportedFunctionsLookup;
    this.queryTimeImportCustomFieldSupportedFunctionsLookup = queryTimeImportCustomFieldSupportedFunctionsLookup;
    this.queryTimeEditorCustomFieldSupportedFunctionsLookup = queryTimeEditorCustomFieldSupportedFunctionsLookup;
    this.recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup = recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup;
  }

  /**
   * Any calculation type other than QUERY_TIME, null included, takes the write-time path.
   * selectedSourceFieldUuids and customFieldUuids are read only on that path, while isImport,
   * isUsedInRecordLevelSecurity and fieldTemplateType are read only on the query-time path.
   */
  @Override
  public CustomFieldValidationResult validateExpression(String expression,
      RecordFieldCalculationType fieldCalculationType, RecordFieldTemplateType fieldTemplateType, String rtUuid,
      Set<String> selectedSourceFieldUuids, Set<String> customFieldUuids,
      CustomFieldValidationCategory validationCategory, boolean isImport, boolean isUsedInRecordLevelSecurity) {
    TopLevelDiscoveryBindings discoveryBindings;
    try {
      discoveryBindings = Discovery.discover(
          false,
          DefaultSession.getDefaultSession(),
          null,
          null,
          expression
      );
    } catch (Exception e) {
      /*
      When discovery reports an invalid expression, parse and evaluate it to obtain a more specific error message
      */
      if (e instanceof AppianRuntimeException &&
          ErrorCode.EXPRESSION_INVALID.equals(((AppianRuntimeException) e).getErrorCode())) {
        // Parsing and evaluating throws if there is a problem that discovery did not describe; report it as RECORD_TYPE_CUSTOM_FIELD_GENERIC_ERROR
        try {
          parseAndEvalExpression(expression);
        } catch (Exception f) {
          // When the failure has no message, the throwable itself becomes the exception argument,
          // so the error is never built with a null argument.
          String message = f.getMessage();
          return new CustomFieldValidationResult(Collections.singletonList(
              new AppianException(
                  ErrorCode.RECORD_TYPE_CUSTOM_FIELD_GENERIC_ERROR,
                  message == null ? f : message
              )));
        }
      }
      // For all other discovery failures, return the generic custom field exception.
      return new CustomFieldValidationResult(Collections.singletonList(
          new AppianException(
              ErrorCode.RECORD_TYPE_CUSTOM_FIELD_GENERIC_ERROR,
              e
          )));
    }
    // The equals call is made on the constant, so a null calculation type does not throw and is
    // handled as write-time.
    return RecordFieldCalculationType.QUERY_TIME.equals(fieldCalculationType)
        ? validateQueryTimeCustomField(discoveryBindings, rtUuid, expression, validationCategory, isImport,
            isUsedInRecordLevelSecurity, fieldTemplateType)
        : validateWriteTimeCustomField(discoveryBindings, rtUuid, selectedSourceFieldUuids, customFieldUuids,
            validationCategory);
  }

  /**
   * Binds the custom fields context variable to TRUE so the expression evaluates as it would
   * inside a custom field. Any parse or evaluation failure is thrown to the caller, which either
   * turns it into an error message or ignores it.
   */
  private Value parseAndEvalExpression(String expression) throws Exception {
    Parse parse = ParseFactory.create(expression);
    AppianBindings bindings = new AppianBindings();
    // Evaluate within the custom fields context
    bindings.set(NestedCustomFieldEvaluator.CUSTOM_FIELDS_CONTEXT_VARIABLE_ID, Value.TRUE);
    AppianScriptContext context = AppianScriptContextBuilder
        .init()
        .bindings(bindings)
        .buildTop();
    return parse.eval(context);
  }

  private CustomFieldValidationResult validateQueryTimeCustomField(TopLevelDiscoveryBindings discoveryBindings,
      String rtUuid, String expression, CustomFieldValidationCategory validationCategory, boolean isImport,
      boolean isUsedInRecordLevelSecurity, RecordFieldTemplateType fieldTemplateType
  ) {
    List<AppianException> exceptions = new ArrayList<>();
    // Both checks can run for one category, and disallowed-element exceptions are added to the
    // list before required-element ones.
    if (CustomFieldValidationCategory.validatesDisallowed(validationCategory)) {
      exceptions.addAll(
          validateQueryTimeExpressionForDisallowedElements(
              discoveryBindings,
              rtUuid,
              expression,
              isImport,
              isUsedInRecordLevelSecurity,
              fieldTemplateType
          )
      );
    }
    if (CustomFieldValidationCategory.validatesRequired(validationCategory)) {
      exceptions.addAll(validateQueryTimeExpressionForRequiredElements(discoveryBindings, rtUuid));
    }
    return new CustomFieldValidationResult(exceptions);
  }

  private List<AppianException> validateQueryTimeExpressionForDisallowedElements(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid, String expression, boolean isImport,
      boolean isUsedInRecordLevelSecurity, RecordFieldTemplateType fieldTemplateType
  ) {
    List<AppianException> exceptions = new ArrayList<>();
    // RLS use returns right after the RLS function check, so rules, record variables, the result
    // structure and other-record-type fields are not checked for such fields.
    if (isUsedInRecordLevelSecurity) {
      validateAgainstFunctionsForRecordLevelSecurity(
          recordLevelSecurityQueryTimeCustomFieldSupportedFunctionsLookup,
          discoveryBindings
      ).ifPresent(exceptions::addAll);
      return exceptions;
    }
    if (isImport) {
      validateAgainstFunctions(queryTimeImportCustomFieldSupportedFunctionsLookup, discoveryBindings)
          .ifPresent(exceptions::addAll);
    } else {
      validateAgainstFunctions(queryTimeEditorCustomFieldSupportedFunctionsLookup, discoveryBindings)
          .ifPresent(exceptions::addAll);
    }
    // At query time, rules, any record variable use and a wrong result type each add at most one
    // exception.
    validateAgainstRules(discoveryBindings).ifPresent(exceptions::add);
    validateAgainstRecordVariable(discoveryBindings).ifPresent(exceptions::add);
    // Fully evaluates the expression to learn its result type, which means the expression runs a
    // second time when discovery has already succeeded.
    validateReturnsExpectedCdt(expression).ifPresent(exceptions::add);


    // Aggregation templates are allowed to reference fields of other record types, so this check
    // is left out for them.
    if (!RecordFieldTemplateType.AGGREGATION.equals(fieldTemplateType)) {
      validateAgainstFieldsFromOtherRecordTypes(
          discoveryBindings,
          rtUuid
      ).ifPresent(exceptions::add);
    }

    return exceptions;
  }

  private List<AppianException> validateQueryTimeExpressionForRequiredElements(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid) {
    List<AppianException> exceptions = new ArrayList<>();
    // The map is keyed by record type UUID, so a missing rtUuid key means the expression
    // references no field of this record type.
    Map<String, Set<RecordFieldData>> recordFieldsByRecordTypeUuid = discoveryBindings.getRecordFields();
    Set<RecordFieldData> recordFields = recordFieldsByRecordTypeUuid.get(rtUuid);
    if (recordFields == null) {
      // If record type element is not added
      exceptions.add(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE_QUERY_TIME));
    }

    return exceptions;
  }

  private CustomFieldValidationResult validateWriteTimeCustomField(TopLevelDiscoveryBindings discoveryBindings,
      String rtUuid, Set<String> selectedSourceFieldUuids, Set<String> customFieldUuids,
      CustomFieldValidationCategory validationCategory
  ) {
    List<AppianException> exceptions = new ArrayList<>();
    if (CustomFieldValidationCategory.validatesDisallowed(validationCategory)) {
      exceptions.addAll(
          validateWriteTimeExpressionForDisallowedElements(
              discoveryBindings,
              rtUuid,
              customFieldUuids,
              selectedSourceFieldUuids
          )
      );
    }
    if (CustomFieldValidationCategory.validatesRequired(validationCategory)) {
      exceptions.addAll(validateWriteTimeExpressionForRequiredElements(discoveryBindings, rtUuid));
    }
    return new CustomFieldValidationResult(exceptions);
  }

  private List<AppianException> validateWriteTimeExpressionForDisallowedElements(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid, Set<String> customFieldUuids,
      Set<String> selectedSourceFieldUuids
  ) {
    List<AppianException> exceptions = new ArrayList<>();
    // Order matters here: validateAgainstInvalidRecordFieldReferences receives the list built so
    // far and only acts when it is empty, so it must stay last.
    validateAgainstFunctions(writeTimeCustomFieldSupportedFunctionsLookup, discoveryBindings)
        .ifPresent(exceptions::addAll);
    validateAgainstConstants(discoveryBindings).ifPresent(exceptions::add);
    validateAgainstRules(discoveryBindings).ifPresent(exceptions::add);
    validateAgainstCustomFieldReferences(discoveryBindings, rtUuid, customFieldUuids).ifPresent(exceptions::add);
    validateAgainstRelatedRecordField(discoveryBindings, rtUuid).ifPresent(exceptions::add);
    validateAgainstFieldsFromOtherRecordTypes(discoveryBindings, rtUuid).ifPresent(exceptions::add);
    validateAgainstInvalidRecordFieldReferences(
        discoveryBindings,
        rtUuid,
        selectedSourceFieldUuids,
        exceptions
    ).ifPresent(exceptions::add);

    return exceptions;
  }

  private List<AppianException> validateWriteTimeExpressionForRequiredElements(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid) {
    List<AppianException> exceptions = new ArrayList<>();
    // Write time needs both an rv record variable and a field of this record type, and both cases
    // report the same error code.
    validateRecordTypeForFieldReferences(discoveryBindings, rtUuid).ifPresent(exceptions::add);

    return exceptions;
  }

  private Optional<Set<AppianException>> validateAgainstFunctions(
      CustomFieldSupportedFunctionsLookup customFieldSupportedFunctionsLookup,
      TopLevelDiscoveryBindings discoveryBindings
  ) {
    return validateAgainstFunctionsEvaluator(customFieldSupportedFunctionsLookup, discoveryBindings, false);
  }

  private Optional<Set<AppianException>> validateAgainstFunctionsForRecordLevelSecurity(
      CustomFieldSupportedFunctionsLookup customFieldSupportedFunctionsLookup,
      TopLevelDiscoveryBindings discoveryBindings
  ) {
    return validateAgainstFunctionsEvaluator(customFieldSupportedFunctionsLookup, discoveryBindings, true);
  }

  private Optional<Set<AppianException>> validateAgainstFunctionsEvaluator(
      CustomFieldSupportedFunctionsLookup customFieldSupportedFunctionsLookup,
      TopLevelDiscoveryBindings discoveryBindings,
      boolean isUsedInRecordLevelSecurity
  ) {
    // The HashSet merges an Id that appears both as an evaluable and as a reference, so the Id is
    // reported once.
    Set<Id> evaluablesAndReferences = new HashSet<>();
    evaluablesAndReferences.addAll(discoveryBindings.getEvaluable().keySet());
    evaluablesAndReferences.addAll(discoveryBindings.getReference(true));
    evaluablesAndReferences.addAll(discoveryBindings.getInvalidEvaluable());
    Map<ErrorCode, List<String>> errorCodesToNames = evaluablesAndReferences.stream()
        .filter(id -> id.isDomainOrDefault(Domain.FN) || id.isDomain(Domain.SYS))
        .map(id -> EvaluationEnvironment.getSafeExpressionTransformer().toRetrievedForm(id.getOriginalKey(Domain.FN), null))
        .filter(evaluableOrRefName -> !customFieldSupportedFunctionsLookup.isFunctionSupported(evaluableOrRefName.toLowerCase()))
        .collect(Collectors.groupingBy(
            refName -> getDisallowedFunctionErrorCode(refName, isUsedInRecordLevelSecurity)
        ));

    // The TreeSet orders exceptions by error code string. Each grouping key is a distinct code, so
    // no exception is dropped as a duplicate.
    Set<AppianException> exceptions = errorCodesToNames.entrySet().stream()
        .map(this::convertMapEntryToException)
        .collect(Collectors.toCollection(() -> new TreeSet<>(
            Comparator.comparing(exception -> exception.getErrorCode().toString()))));

    // An empty set becomes Optional.empty, so callers add nothing when every function is
    // supported.
    return !exceptions.isEmpty() ? Optional.of(exceptions) : Optional.empty();
  }

  /**
   * Only called for names the lookup rejected. For example, "now" with RLS gives
   * DISALLOWED_RLS_FUNCTION and without RLS gives WRITE_TIME_TODAY_NOW, "a!customfieldsum" always
   * gives WRITE_TIME_CF_FUNCTION, and "local" without RLS gives DISALLOWED_FUNCTION.
   */
  private ErrorCode getDisallowedFunctionErrorCode(String evaluableOrRefName, boolean isUsedInRecordLevelSecurity) {
    String lowerCaseFn = evaluableOrRefName.toLowerCase();
    if (QUERY_TIME_CF_FUNCTIONS.contains(lowerCaseFn)) {
      return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_WRITE_TIME_CF_FUNCTION;
    }
    if (isUsedInRecordLevelSecurity && DISALLOWED_QUERY_TIME_CF_RLS_FUNCTIONS.contains(lowerCaseFn)) {
      return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DISALLOWED_RLS_FUNCTION;
    }
    if (DISALLOWED_TODAY_NOW_FUNCTIONS.contains(lowerCaseFn)) {
      return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_WRITE_TIME_TODAY_NOW;
    }
    return ErrorCode.RECORD_TYPE_CUSTOM_FIELD_DISALLOWED_FUNCTION;
  }

  private AppianException convertMapEntryToException(Map.Entry<ErrorCode, List<String>> entry) {
    ErrorCode errorCode = entry.getKey();
    // Sorts the names and removes duplicates that arise when different Ids share one retrieved
    // name. For example, [rand, local, rand] becomes [local, rand].
    Set<String> alphabetizedEvaluablesAndRefNames = new TreeSet<>(entry.getValue());
    boolean shouldUnwrapSingleArg = ERROR_CODE_TO_SHOULD_UNWRAP_SINGLE_ARG
        .getOrDefault(entry.getKey(), false);

    // A single name is unwrapped only when the code allows it, and every other case uses the set's
    // toString form, such as "[local, rand]".
    String exceptionArg = shouldUnwrapSingleArg && alphabetizedEvaluablesAndRefNames.size() == 1 ?
        alphabetizedEvaluablesAndRefNames.stream().findFirst().orElse("") :
        alphabetizedEvaluablesAndRefNames.toString();

    return new AppianException(errorCode, exceptionArg);
  }

  /**
   * Any rule-domain id among the evaluables, invalid evaluables or references gives one exception
   * with no names attached.
   */
  private Optional<AppianException> validateAgainstRules(TopLevelDiscoveryBindings discoveryBindings) {
    Set<Id> evaluablesAndReferences = new HashSet<>();
    evaluablesAndReferences.addAll(discoveryBindings.getEvaluable().keySet());
    evaluablesAndReferences.addAll(discoveryBindings.getInvalidEvaluable());
    evaluablesAndReferences.addAll(discoveryBindings.getReference(false));

    boolean hasRules = evaluablesAndReferences.stream().anyMatch(id -> id.isDomain(Domain.RULE));

    return hasRules ? Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_RULES)) : Optional.empty();
  }

  private Optional<AppianException> validateReturnsExpectedCdt(String expression) {
    // A null, empty or whitespace-only expression skips evaluation and reports nothing.
    if (!Strings.isNullOrEmpty(expression) && expression.trim().length() > 0) {
      try {
        Value evaluatedExpression = parseAndEvalExpression(expression);
        Type<?> expressionType = evaluatedExpression.getType();
        // The result must be a query record expression tree or a measure; any other type is
        // reported with its type name.
        if (!Type.getType(QueryRecordExprTreeConstants.QNAME).equals(expressionType) &&
            !Type.getType(MeasureConstants.QNAME).equals(expressionType)) {
          return Optional.of(
              new AppianException(
                  ErrorCode.RECORD_TYPE_CUSTOM_FIELD_INVALID_STRUCTURE,
                  expressionType.getTypeName()
              ));
        }
      } catch (Exception e) {
        // If the expression can't be parsed or evaluated, this check is skipped.
      }
    }
    return Optional.empty();
  }

  /**
   * Both valid and invalid discovered ids are scanned, so a reference to a constant that cannot be
   * resolved is still reported.
   */
  private Optional<AppianException> validateAgainstConstants(TopLevelDiscoveryBindings discoveryBindings) {
    Set<Id> constants = new HashSet<>();
    constants.addAll(discoveryBindings.getInvalid());
    constants.addAll(discoveryBindings.getConstant());

    boolean hasConstants = constants.stream().anyMatch(id -> id.isDomain(Domain.CONS));

    return hasConstants ? Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_CONSTANTS)) : Optional.empty();
  }

  private Optional<AppianException> validateRecordTypeForFieldReferences(TopLevelDiscoveryBindings discoveryBindings,
      String rtUuid
  ) {
    // The record variable check comes first, so a missing rv record returns before the field
    // lookup runs.
    Optional<AppianException> result = validateBindingsIncludesRecordVariable(discoveryBindings);
    if (result.isPresent()) {
      return result;
    }

    Map<String, Set<RecordFieldData>> recordFieldsByRecordTypeUuid = discoveryBindings.getRecordFields();
    Set<RecordFieldData> recordFields = recordFieldsByRecordTypeUuid.get(rtUuid);
    if (recordFields == null) {
      return Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE));
    }

    return Optional.empty();
  }

  /**
   * Compares each record variable dependency with the rv record key while ignoring case, and fails
   * if none matches.
   */
  private Optional<AppianException> validateBindingsIncludesRecordVariable(
      TopLevelDiscoveryBindings discoveryBindings) {
    Set<String> rvVariables = discoveryBindings.getDataDependenciesForDomain(Domain.RECORD_VARIABLE);
    boolean containsRvRecord = rvVariables.stream()
        .anyMatch(rv -> RecordVariableBindings.RV_RECORD.getKey().equalsIgnoreCase(rv));
    return containsRvRecord
        ? Optional.empty()
        : Optional.of(new AppianException(
            ErrorCode.RECORD_TYPE_CUSTOM_FIELD_FIELD_REFERENCE));
  }

  /**
   * At query time any record variable dependency is an error, which is the reverse of the
   * write-time rule that requires rv record.
   */
  private Optional<AppianException> validateAgainstRecordVariable(TopLevelDiscoveryBindings discoveryBindings) {
    Set<String> rvVariables = discoveryBindings.getDataDependenciesForDomain(Domain.RECORD_VARIABLE);
    return rvVariables.isEmpty()
        ? Optional.empty()
        : Optional.of(new AppianException(
            ErrorCode.RECORD_TYPE_CUSTOM_FIELD_RECORD_VARIABLE_QUERY_TIME));
  }

  /**
   * A write-time field may not reference another custom field of its own record type. With no
   * fields of this type referenced, nothing is reported.
   */
  private Optional<AppianException> validateAgainstCustomFieldReferences(TopLevelDiscoveryBindings discoveryBindings,
      String rtUuid, Set<String> customFieldUuids
  ) {
    Map<String, Set<RecordFieldData>> recordFieldsByRecordTypeUuid = discoveryBindings.getRecordFields();
    Set<RecordFieldData> recordFields = recordFieldsByRecordTypeUuid.get(rtUuid);
    if (recordFields == null) {
      return Optional.empty();
    }

    boolean containsCustomFieldReference = recordFields.stream()
        .map(RecordFieldData::getUuid)
        .anyMatch(customFieldUuids::contains);
    return containsCustomFieldReference
        ? Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_CUSTOM_FIELD_REFERENCE))
        : Optional.empty();
  }

  private Optional<AppianException> validateAgainstRelatedRecordField(TopLevelDiscoveryBindings discoveryBindings,
      String rtUuid) {
    // A missing entry for this record type counts as having no related record fields.
    Set<RecordFieldData> recordFields = discoveryBindings.getRecordFields().get(rtUuid);
    boolean containsRelatedFields =
        recordFields != null && recordFields.stream().anyMatch(RecordFieldData::isRelatedRecordField);

    return containsRelatedFields
        ? Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_WRITE_TIME_RELATED_RECORD_FIELD))
        : Optional.empty();
  }

  /**
   * Any referenced record type key other than rtUuid triggers the error. If rtUuid is null, every
   * key counts as another record type.
   */
  private Optional<AppianException> validateAgainstFieldsFromOtherRecordTypes(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid) {

    Set<String> recordTypeUuidsOfFieldReferences = discoveryBindings
        .getRecordFields()
        .keySet();
    boolean containsFieldFromOtherRecordTypes = recordTypeUuidsOfFieldReferences
        .stream()
        .anyMatch(uuid -> !uuid.equals(rtUuid));
    return containsFieldFromOtherRecordTypes
        ? Optional.of(new AppianException(ErrorCode.RECORD_TYPE_CUSTOM_FIELD_RECORD_FIELD_FROM_OTHER_RECORD_TYPE))
        : Optional.empty();
  }

  private Optional<AppianException> validateAgainstInvalidRecordFieldReferences(
      TopLevelDiscoveryBindings discoveryBindings, String rtUuid, Set<String> selectedSourceFieldUuids,
      List<AppianException> parentExceptions
  ) {
    // Skipped whenever an earlier disallowed-element check has already reported a problem, so that
    // only the first kind of fault is shown.
    if (parentExceptions.isEmpty()) {
      Map<String, Set<RecordFieldData>> recordFieldsByRecordTypeUuid = discoveryBindings.getRecordFields();
      Set<RecordFieldData> recordFields = recordFieldsByRecordTypeUuid.get(rtUuid);
      if (recordFields != null) {
        // Collects the referenced fields of this record type whose UUIDs are not among the
        // selected source fields. For example, referenced {a, b} with selected {a} reports {b}.
        Set<RecordFieldData> invalidRecordFields = recordFields
            .stream()
            .filter(recordField -> !selectedSourceFieldUuids.contains(recordField.getUuid()))
            .collect(Collectors.toSet());
        if (!invalidRecordFields.isEmpty()) {
          return Optional.of(new AppianException(
                  ErrorCode.RECORD_TYPE_CUSTOM_FIELD_INVALID_FIELD_REFERENCE,
                  invalidRecordFields.stream().map(RecordFieldData::getUuid).collect(Collectors.toSet())
              )
          );
        }
      }
    }
    return Optional.empty();
  }
}
