/*
 * Builds a CustomFieldEvaluator for one record type by parsing each write-time custom field
 * expression once, so that per-row evaluation reuses the parses. A field whose expression fails to
 * parse is still passed to the evaluator but has no parse entry, so evaluating it throws and it
 * falls back to its default value with a warning. Each parse attempt is timed and reported to the
 * metrics. One administrator service context is fetched per evaluator and shared by all its
 * evaluations.
 */
package com.torneno.record.customfields;

import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.record.customfields.metrics.CustomFieldPrometheusMetrics;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.AdministratorServiceContextProvider;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CustomFieldEvaluatorFactoryImpl implements CustomFieldEvaluatorFactory {
  private static final Logger LOG = Logger.getLogger(CustomFieldEvaluatorFactoryImpl.class);
  private final AdministratorServiceContextProvider administratorServiceContextProvider;
  private final CustomFieldPrometheusMetrics customFieldPrometheusMetrics;
  private final RecordMapFactory recordMapFactory;

  public CustomFieldEvaluatorFactoryImpl(AdministratorServiceContextProvider administratorServiceContextProvider,
      CustomFieldPrometheusMetrics customFieldPrometheusMetrics, RecordMapFactory recordMapFactory) {
    this.administratorServiceContextProvider = administratorServiceContextProvider;
    this.customFieldPrometheusMetrics = customFieldPrometheusMetrics;
    this.recordMapFactory = recordMapFactory;
  }

  @Override
  public CustomFieldEvaluator buildEvaluator(String recordTypeUuid, ReadOnlyRecordSource source) {
    // Custom fields with any other calculation type are dropped here and never reach the
    // evaluator.
    List<ReadOnlyRecordSourceField> writeTimeCustomFields = source.getCustomFieldsReadOnly().stream()
        .filter(customField -> RecordFieldCalculationType.WRITE_TIME.equals(customField.getFieldCalculationType()))
        .collect(Collectors.toList());

    // Keyed by field uuid; a later field with the same uuid overwrites the earlier parse.
    Map<String, Parse> customFieldUuidToParse = Maps.newHashMapWithExpectedSize(writeTimeCustomFields.size());
    for (ReadOnlyRecordSourceField customField : writeTimeCustomFields) {
      Stopwatch stopwatch = Stopwatch.createStarted();
      Expression customFieldExpression = Expression.of(customField.getCustomFieldExpr(),
          customField.getExpressionTransformationState());
      try {
        Parse parse = ParseFactory.create(customFieldExpression);
        customFieldUuidToParse.put(customField.getUuid(), parse);
      } catch (Exception e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to parse custom field: " + customField.getFieldName()
              + " in record type: " + recordTypeUuid, e);
        }
      }

      // The timing covers building the expression and the parse attempt, so failed parses are
      // measured as well.
      long elapsedMicros = stopwatch.elapsed(TimeUnit.MICROSECONDS);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Parse of custom field: " + customField.getFieldName()
            + " in record type: " + recordTypeUuid + " elapsedMicros: " + elapsedMicros);
      }
      customFieldPrometheusMetrics.logParseCreationTime(elapsedMicros);
    }

    ServiceContext serviceContext = administratorServiceContextProvider.get();
    // writeTimeCustomFields, not the map keys, decides which fields are evaluated, so fields that
    // failed to parse still get results.
    return new CustomFieldEvaluatorImpl(customFieldPrometheusMetrics, recordMapFactory, recordTypeUuid,
        source.getSourceFieldsReadOnly(), writeTimeCustomFields, customFieldUuidToParse, serviceContext);
  }
}
