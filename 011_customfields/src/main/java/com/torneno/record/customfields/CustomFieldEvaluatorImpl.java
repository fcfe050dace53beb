package com.torneno.record.customfields;

import com.torneno.core.API;
import com.torneno.core.data.recordmap.RecordMapBuilderForValue;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.record.customfields.metrics.CustomFieldPrometheusMetrics;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Class to implement evaluate calls to a list of custom fields given a Parse object for each custom field and Record Type data.
 */
public final class CustomFieldEvaluatorImpl implements CustomFieldEvaluator {

  private static final Logger LOG = Logger.getLogger(CustomFieldEvaluatorImpl.class);
  private static final String RECORD_TYPE_CONTEXT_OBJECT_PREFIX = "recordType:";

  private final CustomFieldPrometheusMetrics customFieldPrometheusMetrics;
  private final RecordMapFactory recordMapFactory;
  private final String recordTypeUuid;
  private final List<ReadOnlyRecordSourceField> sourceFields;
  private final List<ReadOnlyRecordSourceField> customFields;
  private final Map<String, Parse> customFieldUuidToParse;
  private final ServiceContext serviceContext;
  /**
   * This context is rebuilt for every field evaluation and kept between calls. Its caches
   * therefore carry over across fields and rows of the same evaluator.
   */
  private AppianScriptContext scriptContext;

  CustomFieldEvaluatorImpl(CustomFieldPrometheusMetrics customFieldPrometheusMetrics,
      RecordMapFactory recordMapFactory, String recordTypeUuid,
      List<ReadOnlyRecordSourceField> sourceFields, List<ReadOnlyRecordSourceField> customFields,
      Map<String, Parse> customFieldUuidToParse, ServiceContext serviceContext) {
    this.customFieldPrometheusMetrics = customFieldPrometheusMetrics;
    this.recordMapFactory = recordMapFactory;
    this.recordTypeUuid = recordTypeUuid;
    this.sourceFields = sourceFields;
    this.customFields = customFields;
    this.customFieldUuidToParse = customFieldUuidToParse;
    this.serviceContext = serviceContext;
  }

  /**
   * Evaluate custom fields for a single row of data.
   *
   * @param row values mapped by source field names
   * @return CustomFieldEvaluationResult containing the result of evaluating all custom fields for the row
   */
  @Override
  public CustomFieldEvaluationResult evaluateForRow(Map<String, Object> row) {
    // If there are no custom fields to evaluate, there is no need to build the RecordVariableBindings object
    // and pay that extra cost. In this case an empty result object can be returned.
    if (customFields.isEmpty()) {
      return new CustomFieldEvaluationResult();
    }

    // Binding creation is timed once per row, apart from the per-field evaluation time.
    Stopwatch bindingCreationStopwatch = Stopwatch.createStarted();
    RecordVariableBindings bindings = createRecordVariableBindings(row);
    customFieldPrometheusMetrics.logPerRowBindingCreationTime(bindingCreationStopwatch.elapsed(TimeUnit.MICROSECONDS));
    return evaluateWithBindings(bindings, row);
  }

  /**
   * Evaluates every custom field against the given bindings. A field that fails to evaluate gets its default
   * value and a warning.
   *
   * @param bindings built from the row's values
   * @param row the row values, used for logging
   * @return the result of evaluating all custom fields
   */
  private CustomFieldEvaluationResult evaluateWithBindings(
      RecordVariableBindings bindings, Map<String, Object> row) {
    List<CustomFieldAndResult> customFieldsAndResults = new ArrayList<>(this.customFields.size());
    Map<String, CustomFieldEvaluationWarning> customFieldUuidToEvaluationWarning = new HashMap<>();
    for (ReadOnlyRecordSourceField customField : customFields) {
      Stopwatch evaluationStopwatch = Stopwatch.createStarted();
      Value<?> resultValue;
      try {
        resultValue = evaluateCustomField(customField, bindings);
      } catch (Exception e) {
        resultValue = customField.getCustomFieldDefaultValue();
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to evaluate custom field: " + customField.getFieldName()
              + " in record type: " + recordTypeUuid + " row values: " + row, e);
        }
        // putIfAbsent keeps only the first warning per field UUID. If the same UUID appears twice,
        // the later failure is not recorded.
        customFieldUuidToEvaluationWarning.putIfAbsent(customField.getUuid(), new CustomFieldEvaluationWarning(
            customField.getUuid(), ErrorCode.CUSTOM_FIELD_EVALUATION_ERROR, new Object[] {customField.getFieldName()}, e));
      }
      // Conversion also runs on the fallback default value. A null default yields a null Java
      // object.
      Object resultObject = convertValueToJavaClass(resultValue);
      long elapsedMicros = evaluationStopwatch.elapsed(TimeUnit.MICROSECONDS);
      customFieldPrometheusMetrics.logFieldEvaluationTime(elapsedMicros);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Evaluation time for custom field: " + customField.getFieldName()
            + " in record type: " + recordTypeUuid + " row values: " + row + " elapsedMicros: " + elapsedMicros);
      }
      // Exactly one result is added per custom field, in customFields order, whether evaluation
      // succeeded or failed.
      customFieldsAndResults.add(new CustomFieldAndResultTuple(
          customField, resultValue, resultObject));
    }
    return new CustomFieldEvaluationResult(customFieldsAndResults, customFieldUuidToEvaluationWarning);
  }

  /**
   * Converts a core value to its Java form; Date, Timestamp and Time values become the matching Java date/time objects.
   */
  private Object convertValueToJavaClass(Value<?> value) {
    if(value == null) {
      return null;
    }

    Type<?> resultType = value.getType();
    if (Type.DATE.equals(resultType)) {
      return value.isNull() ? null : Cast.toJavaDate((Integer) value.getValue());
    } else if (Type.TIMESTAMP.equals(resultType)) {
      // A null timestamp or time value maps to Java null instead of being cast.
      return value.isNull() ? null : Cast.toTimestamp(((Double) value.getValue()).doubleValue());
    } else if (Type.TIME.equals(resultType)) {
      return value.isNull() ? null : Cast.toJavaTime((Integer) value.getValue());
    }
    return value.getValue();
  }

  private Value<?> evaluateCustomField(ReadOnlyRecordSourceField customField, RecordVariableBindings bindings)
      throws ScriptException {
    String customFieldUuid = customField.getUuid();
    // A field whose parse failed when the evaluator was built has no entry here. Throwing sends it
    // to the default-value and warning path. This check comes before the empty-expression check,
    // so it applies even to empty expressions.
    if (!customFieldUuidToParse.containsKey(customFieldUuid)) {
      throw new ScriptException("Unable to parse custom field " + customField.getFieldName());
    }
    String customFieldExpr = customField.getCustomFieldExpr();
    // An empty or null expression is not evaluated.
    if ("".equals(customFieldExpr) || customFieldExpr == null) {

      // Default the custom field value to null, of the field's custom field return type.
      return getFieldType(customField).nullValue();
    }
    AppianScriptContextBuilder contextBuilder = AppianScriptContextBuilder.init()
        .serviceContext(serviceContext)
        .bindings(bindings);
    // After the first evaluation, the object cache and the literal object reference cache are
    // copied from the previous context. This lets later fields and rows reuse them. The first
    // evaluation starts with fresh caches.
    if (scriptContext != null) {
      contextBuilder.objectCacheFrom(scriptContext);
      contextBuilder.literalObjectReferenceCacheFrom(scriptContext);
    }
    scriptContext = contextBuilder.build();
    Parse compileParse = customFieldUuidToParse.get(customFieldUuid);
    Value<?> evaluatedCustomField = compileParse.eval(scriptContext);

    // Cast the result to the field's type.
    return getFieldType(customField).cast(evaluatedCustomField, scriptContext.getSession());
  }

  /**
   * Maps the row's values into the RecordVariableBindings used to evaluate custom fields. Row keys that are not
   * source field names are ignored. Source fields missing from the row become null field values in the bindings.
   *
   * @param row values mapped by source field names
   * @return the bindings holding the record identifier and the record map
   */
  private RecordVariableBindings createRecordVariableBindings(Map<String, Object> row) {
    RecordMapBuilderForValue recordMapBuilder = recordMapFactory.createValueBuilder(recordTypeUuid);
    // If no source field is flagged as the record id, the identifier stays a null of Type.NULL.
    Value identifierValue = Type.NULL.nullValue();
    for (ReadOnlyRecordSourceField sourceField : sourceFields) {
      Type sourceType = getFieldType(sourceField);

      // The row is looked up by source field name and converted to the core form of the field's
      // type. Row keys that match no source field are never read.
      Value<?> fieldValue = sourceType.valueOf(
          API.javaToCore(sourceType.getTypeId(), row.get(sourceField.getSourceFieldName())));

      recordMapBuilder.addFieldOrRelation(sourceField.getUuid(), fieldValue);
      // If several source fields are flagged as the record id, the last one in sourceFields
      // becomes the identifier.
      if (sourceField.getIsRecordId()) {
        identifierValue = fieldValue;
      }
    }

    return new RecordVariableBindings(identifierValue, (Value) recordMapBuilder.build());
  }

  private Type<Object> getFieldType(ReadOnlyRecordSourceField field) {
    return Type.getType(field.getType());
  }
}
