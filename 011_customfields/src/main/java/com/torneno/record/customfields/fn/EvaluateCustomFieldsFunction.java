/*
 * Evaluates one record type's custom fields over a batch of rows and returns one map per row, in
 * the same order as the input rows. The three arguments are cast to a record type uuid, a
 * read-only record source built from the source configuration, and a list of rows converted from
 * dictionaries to plain Java maps. One evaluator is built from the uuid and source and applied to
 * each row. Each row's result becomes a dictionary keyed by custom field uuid, whose entries are
 * maps holding the field's "value" and its "error".
 */
package com.torneno.record.customfields.fn;

import static com.torneno.core.API.coreToJava;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.DtoToRecordSourceFunction;
import com.torneno.record.customfields.CustomFieldAndResult;
import com.torneno.record.customfields.CustomFieldEvaluationResult;
import com.torneno.record.customfields.CustomFieldEvaluationWarning;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Evaluates the custom fields of a record type for each of the given rows.
 */
public class EvaluateCustomFieldsFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "evaluateCustomFields");

  /**
   * Keys of the per-field map: "value" holds the evaluated result, and "error" holds a localized
   * warning message or a typed null.
   */
  private static final String VALUE_KEY = "value";
  private static final String ERROR_KEY = "error";

  private final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  private final DtoToRecordSourceFunction dtoToRecordSourceFunction;

  public EvaluateCustomFieldsFunction(
      CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      DtoToRecordSourceFunction dtoToRecordSourceFunction) {
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.dtoToRecordSourceFunction = dtoToRecordSourceFunction;
  }

  @Override
  public String[] getKeywords() {
    return new String[] {"recordTypeUuid", "sourceCfg", "rows"};
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly three arguments are required, read by position in the order given by getKeywords:
    // uuid, source configuration, rows.
    check(value, 3, 3);

    String recordTypeUuid = Type.STRING.castStorage(value[0], context);
    ReadOnlyRecordSource recordSource = dtoToRecordSourceFunction.apply(value[1]);
    // A list of maps is stored as an array of ImmutableDictionary.
    List<Map<String, Object>> rows =
        Arrays.stream(Type.LIST_OF_MAP.castStorage(value[2], context))
            .map(this::convertSailMapToJavaMap)
            .collect(Collectors.toList());

    // The evaluator is built once per call and reused for every row, so all rows are evaluated
    // against the same record type and source.
    CustomFieldEvaluator customFieldEvaluator = customFieldEvaluatorFactory.buildEvaluator(recordTypeUuid, recordSource);

    List<CustomFieldEvaluationResult> results =
        rows.stream()
            .map(customFieldEvaluator::evaluateForRow)
            .collect(Collectors.toList());

    ImmutableDictionary[] resultMaps = results.stream()
        .map(result -> convertResultsToImmutableDictionary(result, context))
        .toArray(ImmutableDictionary[]::new);

    return Type.LIST_OF_MAP.valueOf(resultMaps);
  }

  private Map<String, Object> convertSailMapToJavaMap(ImmutableDictionary dictionary) {
    // Each entry is converted with coreToJava using the value's long type, so the evaluator
    // receives plain Java objects rather than expression Values.
    Map<String, Object> row = Maps.newHashMapWithExpectedSize(dictionary.getKeys().length);
    Arrays.stream(dictionary.getKeys()).forEach(key -> {
      Value inputValue = dictionary.getValue(key);
      row.put(key, coreToJava(inputValue.getLongType(), inputValue.getValue()));
    });

    return row;
  }

  private ImmutableDictionary convertResultsToImmutableDictionary(CustomFieldEvaluationResult result,
                                                                  AppianScriptContext context) {
    List<String> keys = new ArrayList<>();
    List<Value> values = new ArrayList<>();

    // Keys and values are filled in step so index i of each list describes the same custom field.
    // The warning is looked up by that field's uuid; a field with no entry gets a null warning.
    result.getCustomFieldAndResults().forEach(customFieldAndResult -> {
      keys.add(customFieldAndResult.getCustomField().getUuid());
      values.add(convertOneResultRowToSailMap(
          customFieldAndResult,
          result.getCustomFieldUuidToEvaluationWarning().get(customFieldAndResult.getCustomField().getUuid()),
          context));
    });
    return new ImmutableDictionary(keys.toArray(new String[0]), values.toArray(new Value[0]));
  }

  private Value convertOneResultRowToSailMap(CustomFieldAndResult customFieldAndResult,
                                             CustomFieldEvaluationWarning warning,
                                             AppianScriptContext context) {
    String[] keys = {VALUE_KEY, ERROR_KEY};
    // With no warning the error is a typed null. Otherwise it is the warning's message in the
    // context's locale, for example {value: <result>, error: "<localized text>"}.
    Value[] values = {
        customFieldAndResult.getResultValue(),
        warning == null ? Type.NULL.getNull() : Type.STRING.valueOf(warning.getLocalizedMessage(context))
    };
    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }
}
