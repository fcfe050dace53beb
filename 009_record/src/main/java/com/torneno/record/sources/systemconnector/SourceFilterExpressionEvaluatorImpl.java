/*
 * Turns a source filter expression into a LogicalExpression tree of query filters. The expression
 * is parsed and checked against the content policy. It is then evaluated, and the resulting value
 * is read from its JSON form into nested maps. Those maps are rebuilt as typed filters and logical
 * expressions, with date and time values converted to java.sql types. Empty nested logical
 * expressions are pruned afterwards. Invalid input ends in a SourceFilterInvalidException carrying
 * a reason code.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.datasync.error.SourceFilterInvalidException;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.services.spring.ServiceContextProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Evaluates source filter query filters of format {@code a!queryFilter(...)} and {@code a!query(...)}
 */
public class SourceFilterExpressionEvaluatorImpl implements SourceFilterExpressionEvaluator {

  private static final Logger LOG = Logger.getLogger(SourceFilterExpressionEvaluatorImpl.class);

  private static final String LE_OPERATOR = "operator";
  /**
   * The whole pipe-joined text is one literal key of the evaluated logical expression's JSON,
   * holding its list of criteria.
   */
  private static final String LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH = "logicalExpression|filter|search";
  /**
   * Both keys must be present in the evaluated map before it is rebuilt as a LogicalExpression.
   */
  private static final Set<String> LE_CDT_PROPERTIES = new HashSet<>(Arrays.asList(
      LE_OPERATOR,
      LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH
  ));

  // constants for deserializing the logical expression Map
  private static final String TYPE_KEY = "#t";
  /**
   * In the JSON form, each typed value is an object whose "#t" entry names the type and whose "#v"
   * entry holds the payload.
   */
  private static final String VALUE_KEY = "#v";

  private static final String QUERY_FILTER_TYPE = "QueryFilter";
  private static final String LOGICAL_EXPRESSION_TYPE = "LogicalExpression";

  // Date/time types
  private static final String DATETIME_WITH_TIMEZONE_TYPE = "DatetimeWithTimezone";
  private static final String DATE_TIME_TYPE = "dateTime";
  private static final String DATE_WITH_TIMEZONE_TYPE = "DateWithTimezone";
  private static final String DATE_TYPE = "date";
  private static final String TIME_TYPE = "time";

  // Date/time list types
  public static final String DATETIME_LIST_TYPE = "Datetime?list";
  /**
   * Type names for date/time lists; the "#v" entry of each holds a JSON array rather than a single
   * value.
   */
  public static final String DATETIME_WITH_TIMEZONE_LIST_TYPE = "DatetimeWithTimezone?list";
  public static final String DATE_WITH_TIMEZONE_LIST_TYPE = "DateWithTimezone?list";
  public static final String DATE_LIST_TYPE = "Date?list";
  public static final String TIME_LIST_TYPE = "Time?list";

  private static final String QF_OPERATOR_KEY = "operator";
  private static final String QF_FIELD_KEY = "field";
  private static final String QF_VALUE_KEY = "value";

  // Date/time keys
  private static final String TS_KEY = "ts";
  private static final String DATE_KEY = "date";

  /**
   * Reads the JSON text of the evaluated value into plain HashMaps, Lists and Strings, which the
   * builder methods then cast.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  private final ExpressionContentPolicyValidator expressionContentPolicyValidator;
  private final List<ExpressionContentPolicy> expressionContentPolicies;
  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final ServiceContextProvider serviceContextProvider;

  public SourceFilterExpressionEvaluatorImpl(ExpressionContentPolicyValidator expressionContentPolicyValidator,
                                             ExpressionContentPolicy expressionContentPolicy,
                                             RecordReplicaLoadMetricsLogger metricsLogger,
                                             ServiceContextProvider serviceContextProvider) {
    this.expressionContentPolicyValidator = expressionContentPolicyValidator;
    // The validator is always given a list holding just the one injected policy.
    this.expressionContentPolicies = Collections.singletonList(expressionContentPolicy);
    this.metricsLogger = metricsLogger;
    this.serviceContextProvider = serviceContextProvider;
  }

  @Override
  public Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilterExpr) {
    // A null context makes the inner evaluation build a fresh script context from the current
    // service context.
    return evaluateSourceFilter(sourceFilterExpr, null);
  }

  @Override
  public Optional<LogicalExpression<?>> evaluateSourceFilter(Expression sourceFilterExpr,
                                                             AppianScriptContext context) {
    // Null or empty expressions return empty at once, without parsing, evaluating or recording a
    // timing metric.
    if (sourceFilterExpr.isNullOrEmpty()) {
      return Optional.empty();
    }
    // Optional.map turns a null result into Optional.empty(). This is how a literal "{}" or a
    // filter tree with no Filter anywhere reaches the caller as an empty result.
    return Optional.of(sourceFilterExpr).map(queryLogicalExpression ->
        metricsLogger.time(
          RecordReplicaLoadMetricsName.SOURCE_FILTER_EVALUATION_DURATION,
          "",
          () -> evaluateSourceFilterInner(queryLogicalExpression, context)
        )
    );
  }

  /**
   *
   * @param sourceFilterExpr expression of format {@code a!queryFilter(...)} or {@code a!query(...)}
   * @return {@link LogicalExpression} that describes a filter. If the expression is a literal empty expression or
   * contains no filters, {@link #evaluateSourceFilter(Expression)} will return {@link Optional#empty()}.
   */
  private LogicalExpression<?> evaluateSourceFilterInner(Expression sourceFilterExpr,
                                                         AppianScriptContext context) {
    try {
      Parse parsedExpression = parseExpression(sourceFilterExpr);
      if (parsedExpression == null) {
        return null;
      }
      // The policy check runs on the parse tree before eval, so an expression using a blocked
      // function is rejected without being evaluated.
      validateDoesNotContainBlockedFunctions(parsedExpression);

      Value<?> logicalExprCdt;
      if (context != null) {
        logicalExprCdt = parsedExpression.eval(context);
      } else {
        // Without a caller-provided script context, a new one is created.
        logicalExprCdt = parsedExpression.eval(
            AppianScriptContextBuilder.init().serviceContext(serviceContextProvider.get()).build());
      }
      // this is a Map, deserialized from the JSON representation of the source filter.
      @SuppressWarnings("unchecked")
      Map<String, Object> logicalExprMap = objectMapper.readValue(logicalExprCdt.toJson(), HashMap.class);
      // Only checks that the operator and criteria keys exist. An evaluated value of another shape
      // is rejected here rather than failing with a null in the builders.
      validateLooksLikeLogicalExpression(logicalExprMap);
      LogicalExpression<?> logicalExpression = buildLogicalExpression(logicalExprMap);

      // A tree with no Filter at any depth yields null, and the caller turns that into an empty
      // Optional.
      if (!anyFiltersPresent(logicalExpression)) {
        return null;
      }
      // The root is pruned with no parent iterator. This is reached only after anyFiltersPresent
      // found a Filter, and pruning keeps every expression on the path to that Filter, so the root
      // never ends up empty.
      pruneLogicalExpressions(logicalExpression, null);
      return logicalExpression;
    } catch (MismatchedInputException e) {
      LOG.error(e);
      throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED);
    } catch (ScriptException | JsonProcessingException | ExpressionRuntimeException e) {
      LOG.error(e);
      throw new SourceFilterInvalidException(e,
          SourceFilterInvalidException.Reason.EXPRESSION_EVALUATION_ERROR);
    }
  }

  /**
   * Remove empty {@link LogicalExpression}s from the object graph, recursively.
   *
   * @param logicalExpression Root {@link LogicalExpression} where conditions will be removed
   * @param parentIterator {@link Iterator} parent where this method can call {@link Iterator#remove()} to prune current
   *     {@link LogicalExpression}
   */
  private void pruneLogicalExpressions(LogicalExpression<?> logicalExpression, Iterator parentIterator) {
    // Children are pruned before this node's emptiness is checked. A node whose only conditions
    // were empty logical expressions therefore becomes empty and is removed in turn. Removing
    // through the parent's iterator lets the parent's loop continue without a
    // ConcurrentModificationException.
    Iterator<Criteria> iterator = logicalExpression.getConditions().iterator();
    while (iterator.hasNext()) {
      Criteria criteria = iterator.next();
      if (criteria instanceof LogicalExpression<?>) {
        pruneLogicalExpressions((LogicalExpression<?>) criteria, iterator);
      }
    }
    if (logicalExpression.getConditions().isEmpty()) {
      parentIterator.remove();
    }
  }

  /**
   * Parse the given expression.
   *
   * @param sourceFilterExpr Expression to parse
   * @return {@link Parse} instance for the given {@link Expression} or null if the expression is a literal empty expression (i.e. "{}")
   * @throws ScriptException
   */
  private static Parse parseExpression(Expression sourceFilterExpr) throws ScriptException {
    // A parse error surfaces as ScriptException, which the caller reports as
    // EXPRESSION_EVALUATION_ERROR.
    Parse parsedExpression = ParseFactory.create(sourceFilterExpr);
    Tree[] body = parsedExpression.getParseTree().getBody();
    // The literal "{}" parses to an empty body; returning null lets the caller skip evaluation
    // entirely.
    if (parsedExpression.isLiteral() && body != null && body.length == 0) { // this is a literal empty expression, i.e. "{}"
      return null;
    }
    return parsedExpression;
  }

  /**
   * Builds the {@link LogicalExpression} based on the input {@link Map}. The input {@link Map} should correspond to
   * the {@code LogicalExpression} CDT
   * @param logicalExprMap Map version of a {@code LogicalExpression} Appian type
   * @return The {@link LogicalExpression} version of the input
   */
  private static LogicalExpression<?> buildLogicalExpression(Map<String, Object> logicalExprMap) {
    // The criteria list comes from the literal pipe-joined key. buildCriteria calls back into this
    // method for nested logical expressions, so the recursion follows the nesting depth of the
    // input.
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> criteriaMaps = (List<Map<String, Object>>) logicalExprMap
        .get(LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH);
    // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // text.
    LogicalOperator logicalOperator = LogicalOperator.valueOf((String) logicalExprMap.get(LE_OPERATOR));
    return GenericQuery.GenericBuilder.LogicalOp.operation(
        logicalOperator,
        buildCriteria(criteriaMaps)
    );
  }

  private static Criteria[] buildCriteria(List<Map<String, Object>> criteriaMaps) {
    // Each criteria entry is a typed wrapper. Its "#t" value chooses the branch, and its "#v"
    // value holds either a QueryFilter object or a nested LogicalExpression object.
    return criteriaMaps.stream().map(o -> {
      String type = (String) o.get(TYPE_KEY);
      if (QUERY_FILTER_TYPE.equals(type)) {
        // filter type
        @SuppressWarnings("unchecked")
        Map<String, Object> filter = (Map<String, Object>) o.get(VALUE_KEY);
        // The filter's operator text is resolved through FilterOperator.get, and field and value
        // are read from the same "#v" object.
        FilterOperator operator = FilterOperator.get((String) filter.get(QF_OPERATOR_KEY));
        String field = (String) filter.get(QF_FIELD_KEY);
        Object value = filter.get(QF_VALUE_KEY);
        // Strings, numbers and untyped lists pass through as they are. Only a map, which is a
        // typed date/time wrapper, is converted.
        if (value instanceof Map) {
          // datetime with/without timezone value
          @SuppressWarnings("unchecked")
          Map<String, Object> outerMap = (Map<String, Object>) value;
          value = buildDateOrTimeValue(outerMap);
        }
        return GenericQuery.GenericBuilder.FilterOpLiteral.filter(field, operator, value);
      } else if (LOGICAL_EXPRESSION_TYPE.equals(type)) {
        // logical expression type
        @SuppressWarnings("unchecked")
        Map<String, Object> logicalExpression = (Map<String, Object>) o.get(VALUE_KEY);
        return buildLogicalExpression(logicalExpression);
      } else {
        // unknown type
        throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED);
      }
    }).toArray(Criteria[]::new);
  }

  /**
   * Dispatches on the value's "#t" name to one of ten converters; five handle single values and
   * five handle lists.
   */
  private static Object buildDateOrTimeValue(Map<String, Object> map) {
    try {
      String valueType = (String) map.get(TYPE_KEY);
      if (DATETIME_WITH_TIMEZONE_TYPE.equals(valueType)) {
        return buildTimestampFromDateTimeWithTz(map);
      } else if (DATE_TIME_TYPE.equals(valueType)) {
        return buildTimestampFromDateTime(map);
      } else if (DATE_WITH_TIMEZONE_TYPE.equals(valueType)) {
        return buildDateFromDateWithTz(map);
      } else if (DATE_TYPE.equals(valueType)) {
        return buildDate(map);
      } else if (TIME_TYPE.equals(valueType)) {
        return buildTime(map);
      } else if (DATETIME_LIST_TYPE.equals(valueType)) {
        return buildTimestampFromDateTimeList(map);
      } else if (DATETIME_WITH_TIMEZONE_LIST_TYPE.equals(valueType)) {
        return buildTimestampFromDateTimeWithTzList(map);
      } else if (DATE_WITH_TIMEZONE_LIST_TYPE.equals(valueType)) {
        return buildDateFromDateWithTzList(map);
      } else if (DATE_LIST_TYPE.equals(valueType)) {
        return buildDates(map);
      } else if (TIME_LIST_TYPE.equals(valueType)) {
        return buildTimes(map);
      } else {
        // The unrecognised type name is passed along as a message argument of the exception.
        throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.UNSUPPORTED_VALUE_TYPE,
            new String[]{valueType});
      }
    } catch (SourceFilterInvalidException sfie) {
      // Rethrown as is so the generic catch below does not rewrap it and lose its reason.
      throw sfie;
    } catch (Exception re) {
      // Catches parse failures, cast errors on an unexpected payload shape, and the
      // RuntimeExceptions that the list converters wrap around ParseException. All of them are
      // reported as EXPRESSION_EVALUATION_ERROR.
      LOG.error("Error parsing source filter date/time value", re);
      throw new SourceFilterInvalidException(re,
          SourceFilterInvalidException.Reason.EXPRESSION_EVALUATION_ERROR);
    }
  }

  @SuppressWarnings("unchecked")
  private static Timestamp buildTimestampFromDateTimeWithTz(Map<String, Object> map) throws ParseException {
    // For the timezone form, "#v" is itself an object. Only its "ts" text is read, and any other
    // entries are ignored.
    Map<String, Object> innerMap = (Map<String, Object>) map.get(VALUE_KEY);
    String ts = (String) innerMap.get(TS_KEY);
    return new Timestamp(getTimestampFormat().parse(ts).getTime());
  }

  private static Object buildTimestampFromDateTime(Map<String, Object> map) throws ParseException {
    // For a plain dateTime, "#v" holds the timestamp text directly rather than a nested object.
    String dateTimeStr = (String) map.get(VALUE_KEY);
    return new Timestamp(getTimestampFormat().parse(dateTimeStr).getTime());
  }

  @SuppressWarnings("unchecked")
  private static Date buildDateFromDateWithTz(Map<String, Object> map) throws ParseException {
    Map<String, Object> innerMap = (Map<String, Object>) map.get(VALUE_KEY);
    // Only the "date" entry of the nested object is read for a date with timezone.
    String dateStr = (String) innerMap.get(DATE_KEY);
    return new Date(getDateFormat().parse(dateStr).getTime());
  }

  private static Object buildDate(Map<String, Object> map) throws ParseException {
    String dateTimeStr = (String) map.get(VALUE_KEY);
    return new Date(getDateFormat().parse(dateTimeStr).getTime());
  }

  private static Time buildTime(Map<String, Object> map) throws ParseException {
    String timeStr = (String) map.get(VALUE_KEY);
    // "#v" holds text such as "10:30:00.5Z", parsed with the time pattern.
    return new Time(getTimeFormat().parse(timeStr).getTime());
  }

  @SuppressWarnings("unchecked")
  private static List<Timestamp> buildTimestampFromDateTimeList(Map<String, Object> map) {
    // Each element is a timestamp string. ParseException is checked and cannot leave the lambda,
    // so it is wrapped in RuntimeException and caught by buildDateOrTimeValue.
    List<String> list = (List<String>) map.get(VALUE_KEY);
    return list.stream().map(s -> {
      try {
        return new Timestamp(getTimestampFormat().parse(s).getTime());
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static List<Timestamp> buildTimestampFromDateTimeWithTzList(Map<String, Object> map) {
    // Each element is a nested object like the single-value timezone form, and only its "ts" entry
    // is parsed.
    List<Map<String, String>> list = (List<Map<String, String>>) map.get(VALUE_KEY);
    return list.stream().map(innerMap -> {
      String dateStr = innerMap.get(TS_KEY);
      try {
        return new Timestamp(getTimestampFormat().parse(dateStr).getTime());
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static List<Date> buildDateFromDateWithTzList(Map<String, Object> map) {
    // Each element's "date" entry is parsed with the date pattern.
    List<Map<String, String>> list = (List<Map<String, String>>) map.get(VALUE_KEY);
    return list.stream().map(innerMap -> {
      String dateStr = innerMap.get(DATE_KEY);
      try {
        return new Date(getDateFormat().parse(dateStr).getTime());
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static List<Date> buildDates(Map<String, Object> map) {
    // Each element is a plain date string.
    List<String> list = (List<String>) map.get(VALUE_KEY);
    return list.stream().map(s -> {
      try {
        return new Date(getDateFormat().parse(s).getTime());
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static List<Time> buildTimes(Map<String, Object> map) {
    // Each element is a plain time string.
    List<String> list = (List<String>) map.get(VALUE_KEY);
    return list.stream().map(s -> {
      try {
        return new Time(getTimeFormat().parse(s).getTime());
      } catch (ParseException e) {
        throw new RuntimeException(e);
      }
    }).collect(Collectors.toList());
  }

  @VisibleForTesting
  static SimpleDateFormat getTimestampFormat() {
    // A new instance is built for each call, so no SimpleDateFormat is shared between threads. The
    // 'Z' is matched as a literal letter, so the text is read in the JVM's default time zone.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
  }

  @VisibleForTesting
  static SimpleDateFormat getDateFormat() {
    // Date text is expected as year-month-day followed by a literal 'Z'.
    return new SimpleDateFormat("yyyy-MM-dd'Z'");
  }

  @VisibleForTesting
  static SimpleDateFormat getTimeFormat() {
    // S counts milliseconds, not a decimal fraction. "10:30:00.5Z" therefore parses to 10:30:00
    // plus 5 milliseconds.
    return new SimpleDateFormat("HH:mm:ss.S'Z'");
  }

  private static void validateLooksLikeLogicalExpression(Map<String, Object> logicalExprMap) {
    // Keys are checked only for presence, not type. A wrong-typed value fails later with a cast in
    // buildLogicalExpression.
    LE_CDT_PROPERTIES.forEach(logicalExprCdtProperty -> {
      if (!logicalExprMap.containsKey(logicalExprCdtProperty)) {
        throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED);
      }
    });
  }

  private void validateDoesNotContainBlockedFunctions(Parse parsedExpression) {
    // The validator receives the single-policy list built in the constructor.
    if (!expressionContentPolicyValidator.conformsToAllPolicies(parsedExpression, expressionContentPolicies)) {
      throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.BLOCKED_FUNCTION_FOUND);
    }
  }

  /**
   * Searches depth first and returns at the first Filter found. Conditions that are neither a
   * Filter nor a LogicalExpression are ignored.
   */
  private boolean anyFiltersPresent(LogicalExpression<?> logicalExpression) {
    List<Criteria> criteria = logicalExpression.getConditions();
    for (Criteria c : criteria) {
      if (c instanceof Filter) {
        return true;
      } else if (c instanceof LogicalExpression) {
        if (anyFiltersPresent((LogicalExpression<?>) c)) {
          return true;
        }
      }
    }
    return false;
  }
}
