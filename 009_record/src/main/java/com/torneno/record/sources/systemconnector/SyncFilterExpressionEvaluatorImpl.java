/*
 * Turns a source filter expression into either a query LogicalExpression or a list of
 * RelatedRecordSyncFilter configs. Both paths first evaluate the expression through the evaluator
 * service's getSyncFilterConfigs. A list-of-variant result is then scanned by variant type, while
 * any other result is read as JSON into a map and built into a logical expression. Public entry
 * points time the work under one metric and fall back to the context provider's script context
 * when no context is passed. Expression runtime errors are rethrown as
 * SourceFilterInvalidException with the EXPRESSION_EVALUATION_ERROR reason.
 */
package com.torneno.record.sources.systemconnector;

import static com.torneno.core.expr.portable.Type.LIST_OF_VARIANT;
import static com.torneno.core.expr.portable.Type.getType;
import static com.torneno.record.metrics.RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.LogicalExpression;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.RelatedRecordSyncFilterConstants;
import com.torneno.record.datasync.error.SourceFilterInvalidException;
import com.torneno.record.datasync.error.SourceFilterInvalidException.Reason;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.type.cdt.value.RelatedRecordSyncFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;

public class SyncFilterExpressionEvaluatorImpl implements SyncFilterExpressionEvaluator {
  private static final Logger LOG = Logger.getLogger(SyncFilterExpressionEvaluatorImpl.class);
  /**
   * Reasons that getRelatedRecordSyncFilterConfigsWithExceptionHandling rethrows instead of
   * swallowing, and only when the expression text also contains relatedRecordSyncFilter.
   */
  public static final List<Reason> RELATED_RECORD_SYNC_FILTER_INVALID_EXCEPTIONS =
      List.of(
          SourceFilterInvalidException.Reason.INVALID_NUMBER_OF_RELATED_RECORD_SYNC_FILTERS,
          SourceFilterInvalidException.Reason.EXPRESSION_EVALUATION_ERROR
      );
  private static final String LE_OPERATOR = "operator";
  private static final String LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH = "logicalExpression|filter|search";
  /**
   * Keys that validateLooksLikeLogicalExpression requires in the parsed map. containsKey compares
   * exact strings, so the second entry matches only a key spelled with the pipe characters, not
   * any one of the three words.
   */
  private static final Set<String> LE_CDT_PROPERTIES = new HashSet<>(
      Arrays.asList(
          LE_OPERATOR,
          LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH
      )
  );
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final SourceFilterExpressionEvaluatorService sourceFilterExpressionEvaluatorService;
  private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;
  /**
   * Cap on related record sync filter variants in one evaluation result. It is 1 unless the
   * four-argument constructor sets it, and a larger count throws
   * INVALID_NUMBER_OF_RELATED_RECORD_SYNC_FILTERS.
   */
  private int maxNumberRelatedRecordSyncFilters = 1;

  public SyncFilterExpressionEvaluatorImpl(
      RecordReplicaLoadMetricsLogger metricsLogger,
      SourceFilterExpressionEvaluatorService sourceFilterExpressionEvaluatorService,
      ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext
  ) {
    this.metricsLogger = metricsLogger;
    this.sourceFilterExpressionEvaluatorService = sourceFilterExpressionEvaluatorService;
    this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
  }

  public SyncFilterExpressionEvaluatorImpl(
      RecordReplicaLoadMetricsLogger metricsLogger,
      SourceFilterExpressionEvaluatorService sourceFilterExpressionEvaluatorService,
      ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext,
      int maxNumberRelatedRecordSyncFilters
  ) {
    this.metricsLogger = metricsLogger;
    this.sourceFilterExpressionEvaluatorService = sourceFilterExpressionEvaluatorService;
    this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    this.maxNumberRelatedRecordSyncFilters = maxNumberRelatedRecordSyncFilters;
  }

  @Override
  public Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilterExpr) {
    // The provider's script context is fetched anew on each call.
    return evaluateSourceFilter(sourceFilterExpr, providesRecordSourceFilterEvalContext.getScriptContext());
  }

  @Override
  public Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilterExpr, AppianScriptContext context) {
    // A null-or-empty expression returns before the timed evaluation, so no duration is recorded
    // for it.
    if (sourceFilterExpr.isNullOrEmpty()) {
      return Optional.empty();
    }

    // evaluateSourceFilterInner returns null for a missing config, a list without a logical
    // expression, or a tree with no Filter. If the timer passes that null through, Optional.map
    // turns it into an empty Optional.
    return Optional.of(sourceFilterExpr)
        .map(queryLogicalExpression -> metricsLogger.time(SOURCE_FILTER_EVALUATION_DURATION, "", () -> {
          return evaluateSourceFilterInner(queryLogicalExpression, context);
        }))
        ;
  }

  /**
   * Unlike usesRelatedRecordSyncFilter, this takes no context and lets every
   * SourceFilterInvalidException escape.
   */
  public Optional<List<RelatedRecordSyncFilter>> getRelatedRecordSyncFilterConfigs(Expression sourceFilterExpr) {
    if (sourceFilterExpr.isNullOrEmpty()) {
      return Optional.empty();
    }
    return metricsLogger.time(
        SOURCE_FILTER_EVALUATION_DURATION,
        "",
        () -> getRelatedRecordSyncFilterConfigsInner(sourceFilterExpr, providesRecordSourceFilterEvalContext.getScriptContext())
    );
  }

  @Override
  public boolean usesRelatedRecordSyncFilter(Expression sourceFilterExpr, AppianScriptContext scriptContextWithBindings) {
    // Returns false when no related filter variant is found, and also when an exception is
    // swallowed by the handler below.
    return getRelatedRecordSyncFilterConfigsWithExceptionHandling(sourceFilterExpr, scriptContextWithBindings).isPresent();
  }

  public Optional<List<RelatedRecordSyncFilter>> getRelatedRecordSyncFilterConfigsWithExceptionHandling(
      Expression sourceFilterExpr, AppianScriptContext scriptContextWithBindings
  ) {
    try {
    return getRelatedRecordSyncFilterConfigsInner(sourceFilterExpr, scriptContextWithBindings);
    } catch (SourceFilterInvalidException e) {
      // Skip ineligible expressions, except those that could resolve to a pertinent RRSF. This is identified with some potential noise by a textual search.
      if (!RELATED_RECORD_SYNC_FILTER_INVALID_EXCEPTIONS.contains(e.getReason()) || !sourceFilterExpr.toString().contains("relatedRecordSyncFilter")) {
        return Optional.empty();
      } else {
        // For example, an over-count error on an expression mentioning relatedRecordSyncFilter is
        // rethrown, while LOGICAL_EXPRESSION_EXPECTED always yields empty.
        throw e;
      }
    }
  }

  private LogicalExpression<?> evaluateSourceFilterInner(
      Expression sourceFilterExpr,
      AppianScriptContext context
  ) {
    try {
      Value<?> syncFilterConfigs = sourceFilterExpressionEvaluatorService.getSyncFilterConfigs(sourceFilterExpr, context);

      // A null evaluation result means no source filter, not an error.
      if (syncFilterConfigs == null) {
        return null;
      }

      LogicalExpression<?> logicalExpression = null;
      // The first LogicalExpression variant wins and later ones are ignored. Related filter
      // variants are skipped and any other type throws. For example, [LE1, RRSF, LE2] gives LE1,
      // and [LE1, text] throws.
      if (sourceFilterExpressionEvaluatorService.isListOfVariantOrRelatedRecordSourceFilter(syncFilterConfigs)) {
        for (Variant variant : Type.LIST_OF_VARIANT.castStorage(syncFilterConfigs.getRuntimeValue(), context)) {
          if (getType(LogicalExpressionConstants.QNAME).equals(variant.getType()) && logicalExpression == null) {
            logicalExpression =
                sourceFilterExpressionEvaluatorService.buildLogicalExpression(getLogicalExprMap(variant.toJson()));
          } else if (!getType(RelatedRecordSyncFilterConstants.QNAME).equals(variant.getType())) {
            throw new SourceFilterInvalidException(Reason.LOGICAL_EXPRESSION_EXPECTED);
          }
        }

        // A list holding only related filter variants has no query filter.
        if (logicalExpression == null) {
          return null;
        }
      } else {
        // Outside the list branch the value must be a JSON object with both required keys, or
        // LOGICAL_EXPRESSION_EXPECTED is thrown.
        Map<String, Object> logicalExprMap = getLogicalExprMap(syncFilterConfigs.toJson());
        validateLooksLikeLogicalExpression(logicalExprMap);
        logicalExpression = sourceFilterExpressionEvaluatorService.buildLogicalExpression(logicalExprMap);
      }

      // A tree with no Filter at any depth yields null rather than an empty query.
      if (!anyFiltersPresent(logicalExpression)) {
        return null;
      }
      // The root passes a null parent iterator. After this check the root keeps the branch leading
      // to a Filter, so it never ends empty and the null is not dereferenced.
      pruneLogicalExpressions(logicalExpression, null);
      return logicalExpression;
    } catch (ExpressionRuntimeException e) {
      LOG.warn(e);
      // Keeps the cause while mapping the failure to the evaluation-error reason.
      throw new SourceFilterInvalidException(e, Reason.EXPRESSION_EVALUATION_ERROR);
    }
  }

  /**
   * MismatchedInputException extends JsonProcessingException, so it must be caught first. It
   * covers JSON that cannot bind to a map, such as an array, and is reported as
   * LOGICAL_EXPRESSION_EXPECTED. Other parse failures count as evaluation errors.
   */
  private HashMap getLogicalExprMap(String expressionValue) {
    try {
      return objectMapper.readValue(expressionValue, HashMap.class);
    } catch (MismatchedInputException e) {
      LOG.error(e);
      throw new SourceFilterInvalidException(Reason.LOGICAL_EXPRESSION_EXPECTED);
    } catch (JsonProcessingException e) {
      LOG.error(e);
      throw new SourceFilterInvalidException(e, Reason.EXPRESSION_EVALUATION_ERROR);
    }
  }

  /**
   * Children are pruned before the parent is checked, so emptiness propagates upward. For example,
   * AND[OR[AND[]], f] drops the inner AND, then the now-empty OR, leaving AND[f]. The conditions
   * list must support Iterator.remove.
   */
  private void pruneLogicalExpressions(LogicalExpression<?> logicalExpression, Iterator parentIterator) {
    Iterator<Criteria> iterator = logicalExpression.getConditions().iterator();
    while (iterator.hasNext()) {
      Criteria criteria = iterator.next();
      if (criteria instanceof LogicalExpression) {
        pruneLogicalExpressions((LogicalExpression<?>) criteria, iterator);
      }
    }
    if (logicalExpression.getConditions().isEmpty()) {
      // Removing through the parent's live iterator avoids a ConcurrentModificationException in
      // the parent's loop.
      parentIterator.remove();
    }
  }

  private static void validateLooksLikeLogicalExpression(Map<String, Object> logicalExprMap) {
      LE_CDT_PROPERTIES.forEach(logicalExprCdtProperty -> {
        if (!logicalExprMap.containsKey(logicalExprCdtProperty)) {
          throw new SourceFilterInvalidException(Reason.LOGICAL_EXPRESSION_EXPECTED);
        }
      });
  }

  /**
   * Depth-first search that stops at the first Filter found. Criteria of other kinds are ignored.
   */
  private boolean anyFiltersPresent(LogicalExpression<?> logicalExpression) {
    List<Criteria> criteria = logicalExpression.getConditions();
    for (Criteria c : criteria) {
      if (c instanceof Filter) {
        return true;
      } else if (c instanceof LogicalExpression && anyFiltersPresent((LogicalExpression<?>) c)) {
        return true;
      }
    }
    return false;
  }

  private Optional<List<RelatedRecordSyncFilter>> getRelatedRecordSyncFilterConfigsInner(
      Expression sourceFilterExpr,
      AppianScriptContext scriptContextWithBindings
  ) {
    try {
      Value<?> syncFilterConfigs =
          sourceFilterExpressionEvaluatorService.getSyncFilterConfigs(sourceFilterExpr, scriptContextWithBindings);

      // A null evaluation result gives empty, matching evaluateSourceFilterInner's null.
      if (syncFilterConfigs == null) {
        return Optional.empty();
      }

      List<RelatedRecordSyncFilter> relatedRecordSourceFilters = new ArrayList<>();
      if (sourceFilterExpressionEvaluatorService.isListOfVariantOrRelatedRecordSourceFilter(syncFilterConfigs)) {
        // Evaluation above used scriptContextWithBindings, but the cast here uses the provider's
        // script context. Only variants of the related record sync filter type are kept, each
        // rebuilt from its value.
        relatedRecordSourceFilters =
            Arrays.stream(LIST_OF_VARIANT.castStorage(
                               syncFilterConfigs.getRuntimeValue(),
                               providesRecordSourceFilterEvalContext.getScriptContext()
                           ))
                .filter(
                    variant -> getType(RelatedRecordSyncFilterConstants.QNAME).equals(variant.getType()))
                .map(
                    variant -> new RelatedRecordSyncFilter(
                        getType(RelatedRecordSyncFilterConstants.QNAME).valueOf(variant.getValue())
                    )
                )
                .toList();

        // The count is checked only in the list branch. With the default cap of 1, two related
        // filter variants throw.
        if (relatedRecordSourceFilters.size() > getMaxNumberOfRelatedRecordSyncFilters()) {
          throw new SourceFilterInvalidException(Reason.INVALID_NUMBER_OF_RELATED_RECORD_SYNC_FILTERS);
        }
      }

      // An empty list, including any non-list value, becomes Optional.empty, so callers never see
      // an empty list.
      return relatedRecordSourceFilters.isEmpty() ? Optional.empty() : Optional.of(relatedRecordSourceFilters);
    } catch (ExpressionRuntimeException e) {
      LOG.warn(e);
      throw new SourceFilterInvalidException(e, Reason.EXPRESSION_EVALUATION_ERROR);
    }
  }
  
  private int getMaxNumberOfRelatedRecordSyncFilters() {
    return maxNumberRelatedRecordSyncFilters;
  }
}
