package com.torneno.record.sources.schema;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;

import java.util.stream.Stream;

/**
 * Contains helper methods for navigating a {@link LogicalExpression}
 */
final class LogicalExpressionHelper {

    private LogicalExpressionHelper() {}

    /**
     * Returns a Stream of the passed LogicalExpression followed by all of its nested conditions. Recursively looks
     * through the conditions, including nested LogicalExpressions as well as their own conditions.
     *
     * @param logicalExpression the expression to flatten
     * @return Stream of the expression and its nested conditions
     */
    public static Stream<Criteria> nestedConditions(LogicalExpression<?> logicalExpression) {
        // Pre-order flattening: each expression comes before its own conditions. For example,
        // AND(a, OR(b, c)) yields AND, a, OR, b, c. Recursion depth equals nesting depth.
        return Stream.concat(
                Stream.of(logicalExpression),
                logicalExpression.getConditions().stream().flatMap(c ->
                        c instanceof LogicalExpression
                                ? nestedConditions((LogicalExpression<?>) c)
                                : Stream.of(c))
        );
    }
}
