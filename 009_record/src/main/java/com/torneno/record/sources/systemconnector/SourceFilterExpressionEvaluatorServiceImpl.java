/*
 * Turns a record source filter expression into query criteria. getSyncFilterConfigs parses the
 * expression and returns null for an empty literal. It then rejects expressions that break the
 * content policy and evaluates the rest with the related-record sync filter flag set, using the
 * given or default script context. buildLogicalExpression and buildCriteria call each other to
 * turn a nested map form of a logical expression into Criteria, parsing typed date and time values
 * into java.sql Timestamp, Date and Time objects. Failures surface as SourceFilterInvalidException
 * with a reason.
 */
package com.torneno.record.sources.systemconnector;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RelatedRecordSyncFilterConstants;
import com.torneno.record.datasync.error.SourceFilterInvalidException;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicy;
import com.torneno.record.service.expression.contentvalidation.ExpressionContentPolicyValidator;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.annotations.VisibleForTesting;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SourceFilterExpressionEvaluatorServiceImpl implements SourceFilterExpressionEvaluatorService {

    private static final Logger LOG = Logger.getLogger(SourceFilterExpressionEvaluatorServiceImpl.class);

    private static final String LE_OPERATOR = "operator";
    /**
     * The whole string, pipes included, is one map key; buildLogicalExpression reads the list of
     * child criteria maps from it.
     */
    private static final String LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH = "logicalExpression|filter|search";

    /**
     * Each criteria map, and each typed date or time value, keeps its type name under "#t" and its
     * payload under "#v".
     */
    private static final String TYPE_KEY = "#t";
    private static final String VALUE_KEY = "#v";

    private static final String QUERY_FILTER_TYPE = "QueryFilter";
    protected static final String LOGICAL_EXPRESSION_TYPE = "LogicalExpression";

    private static final String DATETIME_WITH_TIMEZONE_TYPE = "DatetimeWithTimezone";
    private static final String DATE_TIME_TYPE = "dateTime";
    private static final String DATE_WITH_TIMEZONE_TYPE = "DateWithTimezone";
    private static final String DATE_TYPE = "date";
    private static final String TIME_TYPE = "time";
    /**
     * The five list type names below are matched in buildDateOrTimeValue and turn into Java lists
     * of parsed values.
     */
    public static final String DATETIME_LIST_TYPE = "Datetime?list";
    public static final String DATETIME_WITH_TIMEZONE_LIST_TYPE = "DatetimeWithTimezone?list";
    public static final String DATE_WITH_TIMEZONE_LIST_TYPE = "DateWithTimezone?list";
    public static final String DATE_LIST_TYPE = "Date?list";
    public static final String TIME_LIST_TYPE = "Time?list";

    private static final String QF_OPERATOR_KEY = "operator";
    private static final String QF_FIELD_KEY = "field";
    private static final String QF_VALUE_KEY = "value";

    private static final String TS_KEY = "ts";
    private static final String DATE_KEY = "date";

    /**
     * getSyncFilterConfigs puts this key into every EvalPath it builds, with the value TRUE.
     */
    public static final EvalState.Key<Value> SHOULD_EVALUATE_RELATED_RECORD_SYNC_FILTER_KEY =
            EvalState.generateNameKey("shouldEvaluateRelatedRecordSyncFilter");

    private final ExpressionContentPolicyValidator expressionContentPolicyValidator;
    private final List<ExpressionContentPolicy> expressionContentPolicies;
    private final ServiceContextProvider serviceContextProvider;
    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    public SourceFilterExpressionEvaluatorServiceImpl(ExpressionContentPolicyValidator expressionContentPolicyValidator,
                                                      ExpressionContentPolicy expressionContentPolicy,
                                                      ServiceContextProvider serviceContextProvider,
                                                      ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext) {
        this.expressionContentPolicyValidator = expressionContentPolicyValidator;
        // The validator takes a list of policies, so the single injected policy is wrapped in a
        // one-element list once here.
        this.expressionContentPolicies = Collections.singletonList(expressionContentPolicy);
        this.serviceContextProvider = serviceContextProvider;
        this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    }

    /**
     * Parses, checks and evaluates the filter expression. A parse failure becomes
     * SourceFilterInvalidException with EXPRESSION_EVALUATION_ERROR, a policy failure gives
     * BLOCKED_FUNCTION_FOUND, and an empty literal returns null without evaluating.
     */
    @Override
    public Value<?> getSyncFilterConfigs(Expression sourceFilterExpr, AppianScriptContext context) {
        Parse parsedExpression;
        try {
            parsedExpression = parseExpression(sourceFilterExpr);
        } catch (ExpressionRuntimeException | ScriptException e) {
            // The original cause is logged before it is wrapped in the reason-carrying exception.
            LOG.warn(e);
            throw new SourceFilterInvalidException(e, SourceFilterInvalidException.Reason.EXPRESSION_EVALUATION_ERROR);
        }

        // parseExpression returns null only for a literal with an empty body, so evaluation and
        // validation are skipped.
        if (parsedExpression == null) {
            // e.g. "" or null
            return null;
        }

        // This check runs before eval, and it throws on failure, so an expression that fails the
        // policy is never evaluated.
        validateDoesNotContainBlockedFunctions(parsedExpression);
        AppianScriptContext contextOrDefault = getContextForSourceFilterEvaluation(context);

        // A fresh EvalPath is built on each call, so the flag applies only to this evaluation.
        EvalPath evalPath = EvalPath.init().putEvalState(SHOULD_EVALUATE_RELATED_RECORD_SYNC_FILTER_KEY, Value.TRUE);
        return parsedExpression.eval(evalPath, contextOrDefault);
    }

    /**
     * Returns true for a single RelatedRecordSyncFilter value, or for a list whose element type is
     * Variant or RelatedRecordSyncFilter. A single, non-list Variant returns false.
     */
    @Override
    public boolean isListOfVariantOrRelatedRecordSourceFilter(Value<?> syncFilterConfigs) {
        Long rrsfTypeId = Type.getType(RelatedRecordSyncFilterConstants.QNAME).getTypeId();
        Type syncFilterType = syncFilterConfigs.getType();
        if (syncFilterType.isListType()) {
            // For a list type, typeOf gives the element type, which is what gets compared.
            Type listType = syncFilterType.typeOf();
            return listType.isVariant() || rrsfTypeId.equals(listType.getTypeId());
        }
        return rrsfTypeId.equals(syncFilterType.getTypeId());
    }

    /**
     * Expects an "operator" string naming a LogicalOperator and a child list under the combined
     * key. Nesting is handled by recursion through buildCriteria, which calls back here for each
     * LogicalExpression child.
     */
    @Override
    public LogicalExpression<?> buildLogicalExpression(Map<String, Object> logicalExprMap) {
        List<Map<String, Object>> criteriaMaps =
                (List<Map<String, Object>>) logicalExprMap.get(LE_LOGICAL_EXPR_OR_FILTER_OR_SEARCH);
        // The lookup needs the exact constant name, such as "AND".
        LogicalOperator logicalOperator = LogicalOperator.valueOf((String) logicalExprMap.get(LE_OPERATOR));
        return GenericQuery.GenericBuilder.LogicalOp.operation(logicalOperator, buildCriteria(criteriaMaps));
    }

    /**
     * Returns the given context, or the default record source filter evaluation context if none is given.
     */
    public AppianScriptContext getContextForSourceFilterEvaluation(AppianScriptContext context) {
        // With a null context, the provider's default script context is used.
        return context != null ? context : providesRecordSourceFilterEvalContext.getScriptContext();
    }

    /**
     * @param sourceFilterExpr
     *            The source filter expression to parse
     * @return The parsed expression, or {@code null} if the expression is an empty literal
     */
    private static Parse parseExpression(Expression sourceFilterExpr) throws ScriptException {
        Parse parsedExpression = ParseFactory.create(sourceFilterExpr);
        Tree[] body = parsedExpression.getParseTree().getBody();
        // All three must hold: a literal whose parse tree body is non-null but empty is treated as
        // an empty expression.
        if (parsedExpression.isLiteral() && body != null && body.length == 0) {
            // e.g. "" or null
            return null;
        }
        return parsedExpression;
    }

    /**
     * Maps each child to one Criteria in input order, picking the branch from "#t". An entry of
     * any other type, or with no type, throws LOGICAL_EXPRESSION_EXPECTED and aborts the whole
     * build.
     */
    private Criteria[] buildCriteria(List<Map<String, Object>> criteriaMaps) {
        return criteriaMaps.stream().map(o -> {
            String type = (String) o.get(TYPE_KEY);
            if (QUERY_FILTER_TYPE.equals(type)) {
                Map<String, Object> filter = (Map<String, Object>) o.get(VALUE_KEY);
                // The operator is looked up from its string form in the filter map.
                FilterOperator operator = FilterOperator.get((String) filter.get(QF_OPERATOR_KEY));
                String field = (String) filter.get(QF_FIELD_KEY);
                Object value = filter.get(QF_VALUE_KEY);
                // Only a map value is treated as a typed date or time value. Strings, numbers and
                // lists pass through unchanged. For example, {"#t":"date","#v":"2020-01-31Z"}
                // becomes a java.sql.Date.
                if (value instanceof Map) {
                    Map<String, Object> outerMap = (Map<String, Object>) value;
                    value = buildDateOrTimeValue(outerMap);
                }
                return GenericQuery.GenericBuilder.FilterOpLiteral.filter(field, operator, value);
            }
            if (LOGICAL_EXPRESSION_TYPE.equals(type)) {
                Map<String, Object> logicalExpression = (Map<String, Object>) o.get(VALUE_KEY);
                return buildLogicalExpression(logicalExpression);
            }
            throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.LOGICAL_EXPRESSION_EXPECTED);
        }).toArray(Criteria[]::new);
    }

    /**
     * Builds the date or time value of a filter whose value is a date or time
     * (e.g. "DatetimeWithTimezone", "dateTime").
     *
     * @param map
     *            The map holding the type key and the value key of the date or time value of a {@code QueryFilter}.
     * @return The built date or time value
     */
    private static Object buildDateOrTimeValue(Map<String, Object> map) {
        // Dispatches on "#t". A timezone-bearing form carries a nested map under "#v", while the
        // plain form carries the string directly.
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
                throw new SourceFilterInvalidException(
                        SourceFilterInvalidException.Reason.UNSUPPORTED_VALUE_TYPE, new String[]{valueType});
            }
        } catch (SourceFilterInvalidException sfie) {
            throw sfie;
        } catch (Exception re) {
            LOG.error("Error parsing source filter date/time value", re);
            throw new SourceFilterInvalidException(re, SourceFilterInvalidException.Reason.EXPRESSION_EVALUATION_ERROR);
        }
    }

    private static Timestamp buildTimestampFromDateTimeWithTz(Map<String, Object> map) throws ParseException {
        // Here "#v" is a map, and the timestamp string sits under "ts".
        Map<String, Object> innerMap = (Map<String, Object>) map.get(VALUE_KEY);
        String ts = (String) innerMap.get(TS_KEY);
        return new Timestamp(getTimestampFormat().parse(ts).getTime());
    }

    private static Object buildTimestampFromDateTime(Map<String, Object> map) throws ParseException {
        String dateTimeStr = (String) map.get(VALUE_KEY);
        return new Timestamp(getTimestampFormat().parse(dateTimeStr).getTime());
    }

    private static Date buildDateFromDateWithTz(Map<String, Object> map) throws ParseException {
        // Here "#v" is a map, and the date string sits under "date".
        Map<String, Object> innerMap = (Map<String, Object>) map.get(VALUE_KEY);
        String dateStr = (String) innerMap.get(DATE_KEY);
        return new Date(getDateFormat().parse(dateStr).getTime());
    }

    private static Object buildDate(Map<String, Object> map) throws ParseException {
        String dateTimeStr = (String) map.get(VALUE_KEY);
        return new Date(getDateFormat().parse(dateTimeStr).getTime());
    }

    private static Time buildTime(Map<String, Object> map) throws ParseException {
        String timeStr = (String) map.get(VALUE_KEY);
        return new Time(getTimeFormat().parse(timeStr).getTime());
    }

    /**
     * Each string is parsed in turn, and an empty list gives an empty list. ParseException is
     * wrapped unchecked because a stream lambda cannot throw it; buildDateOrTimeValue catches the
     * wrapper.
     */
    private static List<Timestamp> buildTimestampFromDateTimeList(Map<String, Object> map) {
        List<String> list = (List<String>) map.get(VALUE_KEY);
        return list.stream().map(s -> {
            try {
                return new Timestamp(getTimestampFormat().parse(s).getTime());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    private static List<Timestamp> buildTimestampFromDateTimeWithTzList(Map<String, Object> map) {
        // Each element is a map whose timestamp string is under "ts", the same shape as the single
        // DatetimeWithTimezone value.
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

    private static List<Date> buildDateFromDateWithTzList(Map<String, Object> map) {
        // Each element is a map whose date string is under "date", the same shape as the single
        // DateWithTimezone value.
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

    private static List<Date> buildDates(Map<String, Object> map) {
        List<String> list = (List<String>) map.get(VALUE_KEY);
        return list.stream().map(s -> {
            try {
                return new Date(getDateFormat().parse(s).getTime());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    private static List<Time> buildTimes(Map<String, Object> map) {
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
        // A new instance is made per call, so none is shared between threads; SimpleDateFormat is
        // not thread-safe. The quoted Z is matched as literal text, not read as a zone, so fields
        // are read in the JVM default time zone. S reads the digits as plain milliseconds: ".123"
        // gives 123 ms, but ".5" gives 5 ms, not 500.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
    }

    @VisibleForTesting
    static SimpleDateFormat getDateFormat() {
        // Parsing is lenient by default, so "2021-02-30Z" rolls over to March 2. The resulting
        // java.sql.Date holds local midnight of that day.
        return new SimpleDateFormat("yyyy-MM-dd'Z'");
    }

    @VisibleForTesting
    static SimpleDateFormat getTimeFormat() {
        // The parsed Time carries the epoch date 1970-01-01, with the given time of day in the
        // default zone.
        return new SimpleDateFormat("HH:mm:ss.S'Z'");
    }

    /**
     * Throws BLOCKED_FUNCTION_FOUND when the parsed expression fails any of the configured content
     * policies.
     */
    private void validateDoesNotContainBlockedFunctions(Parse parsedExpression) {
        if (!expressionContentPolicyValidator.conformsToAllPolicies(parsedExpression, expressionContentPolicies)) {
            throw new SourceFilterInvalidException(SourceFilterInvalidException.Reason.BLOCKED_FUNCTION_FOUND);
        }
    }

}
