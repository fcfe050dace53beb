/*
 * Turns query criteria and keyset paging into query text. buildCriteria walks a criteria tree
 * recursively and appends to the shared queryStringBuilder, so each call adds to what is already
 * there. Leaf filters go to abstract per-operator hooks that subclasses implement for their
 * dialect. The static helpers build criteria rather than text: they add conditions that keep only
 * rows after the last seen sort values, and those conditions are later rendered like any other
 * criteria.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.record.data.query.PagingCursor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.List;

public abstract class QueryBuilderBase {

    protected static final String WHERE = " WHERE ";
    protected static final String ORDER_BY = " ORDER BY ";
    protected static final String LIMIT = " LIMIT ";
    protected static final String OFFSET = " OFFSET ";

    /**
     * Never assigned in this class, so a subclass must set it before any build method appends to
     * it.
     */
    @SuppressFBWarnings("UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD")
    protected StringBuilder queryStringBuilder;

    // **** Criteria building **** //

    protected void buildCriteria(Criteria criteria) {
        // NOT is handled apart because it takes one operand, while AND and OR join all their
        // conditions. Anything that is neither a logical expression nor a filter is rejected.
        if (criteria instanceof LogicalExpression<?>) {
            LogicalExpression<?> logicalExpr = (LogicalExpression<?>) criteria;
            if (logicalExpr.getOperator() == LogicalOperator.NOT) {
                buildNotCriteria(logicalExpr);
            } else {
                buildLogicalExpression(logicalExpr);
            }
        } else if (criteria instanceof Filter) {
            buildFilter((Filter<?>) criteria);
        } else {
            throw new UnsupportedOperationException("Unknown filter expression: " + criteria);
        }
    }

    private void buildLogicalExpression(LogicalExpression<?> logicalExpression) {
        // Each condition is parenthesised and the operator name goes only between neighbours. For
        // example, AND over a, b, c renders (a) AND (b) AND (c), and a single condition renders as
        // (a) alone.
        Iterator<Criteria> iterator = logicalExpression.getConditions().iterator();

        while (iterator.hasNext()) {
            Criteria nextCriteria = iterator.next();
            queryStringBuilder.append("(");
            buildCriteria(nextCriteria);
            queryStringBuilder.append(")");

            if (iterator.hasNext()) {
                queryStringBuilder.append(String.format(" %s ", logicalExpression.getOperator().name()));
            }
        }
    }

    private void buildNotCriteria(LogicalExpression<?> logicalExpression) {
        queryStringBuilder.append("NOT ");
        // Needs at least one condition; only the first is rendered, and this method adds no
        // parentheses around it.
        Criteria firstCriteria = logicalExpression.getConditions().get(0);
        buildCriteria(firstCriteria);
    }

    private void buildFilter(Filter<?> filter) {

        // Operators with no case here append nothing.
        switch (filter.getOperator()) {

            // Simple comparison operators
            // columnName = someValue
            case EQUALS:
                buildSimpleComparisionOperator(filter, "=");
                break;
            case GREATER_THAN:
                buildSimpleComparisionOperator(filter, ">");
                break;
            case GREATER_EQUALS_THAN:
                buildSimpleComparisionOperator(filter, ">=");
                break;
            case LESS_THAN:
                buildSimpleComparisionOperator(filter, "<");
                break;
            case LESS_EQUALS_THAN:
                buildSimpleComparisionOperator(filter, "<=");
                break;
            case NOT_EQUALS:
                // The not-equals symbol depends on the target's dialect
                buildSimpleComparisionOperator(filter, getNotEqualsOperator());
                break;
            case BETWEEN:
                buildBetweenOperator(filter);
                break;
            case IN:
                buildInOperator(filter, false);
                break;
            case NOT_IN:
                buildInOperator(filter, true);
                break;
            case IS_NULL:
                buildIsNullOperator(filter);
                break;
            case NOT_NULL:
                buildIsNotNullOperator(filter);
                break;

            // LIKE filters
            case STARTS_WITH:
                // Arguments are (not, startsWith, endsWith). STARTS_WITH sets only startsWith,
                // ENDS_WITH only endsWith and INCLUDES both, and each NOT_ form repeats its
                // positive form with not set.
                buildLikeOperator(filter, false, true, false);
                break;
            case NOT_STARTS_WITH:
                buildLikeOperator(filter, true, true, false);
                break;
            case ENDS_WITH:
                buildLikeOperator(filter, false, false, true);
                break;
            case NOT_ENDS_WITH:
                buildLikeOperator(filter, true, false, true);
                break;
            case INCLUDES:
                buildLikeOperator(filter, false, true, true);
                break;
            case NOT_INCLUDES:
                buildLikeOperator(filter, true, true, true);
                break;
            case SEARCH:
                // Search filters fail the whole query instead of being dropped.
                throw new UnsupportedOperationException("The search filter is only supported as part "
                        + "of a semantic search flow and should not be propagated to a filter on our databases");
            default:
                break;
        }
    }

    /**
     * Dialect hooks, one per filter shape; buildFilter chooses which one runs for each operator.
     */
    protected abstract String getNotEqualsOperator();

    protected abstract void buildSimpleComparisionOperator(Filter<?> filter, String symbol);

    protected abstract void buildBetweenOperator(Filter<?> filter);

    protected abstract void buildInOperator(Filter<?> filter, boolean not);

    protected abstract void buildIsNotNullOperator(Filter<?> filter);

    protected abstract void buildIsNullOperator(Filter<?> filter);

    protected abstract void buildLikeOperator(Filter<?> filter, boolean not, boolean startsWith, boolean endsWith);

    // **** Sort and pagination **** //

    protected static LogicalExpression<?> addLastSeenSortValueToLogicalExpression(LogicalExpression<?> logicalExpression, PagingCursor.SingleFieldSort sort, Object lastSeenSortValue) {
        // A null value adds nothing here, unlike the multi-sort version, where a null becomes a
        // NOT NULL condition.
        if (lastSeenSortValue != null) {
            Filter<?> lastSeenSortValueFilter = getSortColumnFilter(lastSeenSortValue, sort);
            return buildAndLogicalExpr(logicalExpression, lastSeenSortValueFilter);
        }
        return logicalExpression;
    }

    protected static LogicalExpression<?> addLastSeenSortValuesToLogicalExpression(LogicalExpression<?> existingLogicalExpression, List<PagingCursor.SingleFieldSort> sorts, List<Object> lastSeenSortValues) {

        // An empty list leaves the expression as is. With two or more sorts, two values are needed
        // and sorts after the second are not used.
        if (!lastSeenSortValues.isEmpty()) {
            Filter<?> primarySortFilter = getSortColumnFilter(lastSeenSortValues.get(0), sorts.get(0));

            if (sorts.size() == 1) {
                return buildAndLogicalExpr(existingLogicalExpression, primarySortFilter);
            } else {
                // Example with ascending a then descending b, last seen a=5 and b=9: the clause is
                // (a > 5) OR ((a = 5) AND (b < 9)), ANDed onto any existing expression.
                LogicalExpression<?> lastSeenSortClause = getTieBreakingSortExpressions(sorts, lastSeenSortValues, primarySortFilter);
                return buildAndLogicalExpr(existingLogicalExpression, lastSeenSortClause);
            }
        }
        return existingLogicalExpression;
    }

    private static LogicalExpression<?> getTieBreakingSortExpressions(List<PagingCursor.SingleFieldSort> sorts, List<Object> lastSeenSortValues, Filter<?> currentSortFilter) {
        PagingCursor.SingleFieldSort primarySort = sorts.get(0);

        // A null primary value is matched with IS NULL instead of equality. For example, last seen
        // a=null gives (a NOT NULL) OR ((a IS NULL) AND the b condition).
        Filter<?> primarySortEqualsFilter = lastSeenSortValues.get(0) == null
                ? GenericQuery.GenericBuilder.FilterOpLiteral.isNull(primarySort.getFieldName())
                : GenericQuery.GenericBuilder.FilterOpLiteral.equal(primarySort.getFieldName(), lastSeenSortValues.get(0));


        return buildSecondSortClause(sorts, lastSeenSortValues, currentSortFilter, primarySortEqualsFilter);
    }

    private static LogicalExpression<?> buildSecondSortClause(List<PagingCursor.SingleFieldSort> sorts, List<Object> lastSeenSortValues, Filter<?> currentSortFilter, Filter<?> primarySortEqualsFilter) {
        Filter<?> secondarySortValueFilter = getSortColumnFilter(lastSeenSortValues.get(1), sorts.get(1));

        LogicalExpression<?> secondarySortExpression = GenericQuery.GenericBuilder.LogicalOp.and(primarySortEqualsFilter, secondarySortValueFilter);

        return GenericQuery.GenericBuilder.LogicalOp.or(currentSortFilter, secondarySortExpression);
    }

    private static Filter<?> getSortColumnFilter(Object lastSeenSortValue, PagingCursor.SingleFieldSort sort) {
        // After a null value, the next page takes rows that have a value in that column.
        return lastSeenSortValue == null
                ? GenericQuery.GenericBuilder.FilterOpLiteral.notNull(sort.getFieldName())
                : getNonNullSortColumnFilter(lastSeenSortValue, sort);
    }

    private static Filter<?> getNonNullSortColumnFilter(Object lastSeenSortValue, PagingCursor.SingleFieldSort sort) {
        // Ascending sorts continue with greater values and descending sorts with smaller ones; the
        // strict comparison leaves out the last seen row itself.
        return sort.isAscending()
                ? GenericQuery.GenericBuilder.FilterOpLiteral.greaterThan(sort.getFieldName(), lastSeenSortValue)
                : GenericQuery.GenericBuilder.FilterOpLiteral.lessThan(sort.getFieldName(), lastSeenSortValue);
    }


    protected static LogicalExpression<?> buildAndLogicalExpr(LogicalExpression<?> existing, Filter<?> filter) {
        // With no existing expression, the condition is wrapped in a one-operand AND so callers
        // always get a LogicalExpression.
        if (existing != null) {
            return GenericQuery.GenericBuilder.LogicalOp.and(existing, filter);
        }
        return GenericQuery.GenericBuilder.LogicalOp.and(filter);
    }

    protected static LogicalExpression<?> buildAndLogicalExpr(LogicalExpression<?> existing, LogicalExpression<?> newExpression) {
        // Same as the Filter overload, for a nested expression such as the tie-breaking OR clause.
        if (existing != null) {
            return GenericQuery.GenericBuilder.LogicalOp.and(existing, newExpression);
        }
        return GenericQuery.GenericBuilder.LogicalOp.and(newExpression);
    }
}
