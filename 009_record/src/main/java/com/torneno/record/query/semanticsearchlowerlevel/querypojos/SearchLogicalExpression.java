/*
 * Holds one logical operator applied to a list of criteria, any of which may be another
 * expression, so criteria form a tree. The shorter constructors default the operator to AND.
 */
package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import com.torneno.common.query.LogicalOperator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An expression for the criteria of a Semantic Search Query. These expressions are composable into an AST
 */
public record SearchLogicalExpression(
        LogicalOperator operator,
        List<SearchCriteria> conditions
) implements SearchCriteria {

    /**
     * List.of rejects a null condition and gives an unmodifiable one-element list; a
     * single-argument call picks this constructor over the varargs one.
     */
    public SearchLogicalExpression(SearchCriteria condition) {
        this(LogicalOperator.AND, List.of(condition));
    }

    /**
     * Arrays.asList wraps the array as a fixed-size list backed by it.
     */
    public SearchLogicalExpression(SearchCriteria... conditions) {
        this(LogicalOperator.AND, Arrays.asList(conditions));
    }

    public SearchLogicalExpression(LogicalOperator operator, SearchCriteria... conditions) {
        this(operator, Arrays.asList(conditions));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // List equality is element by element, so the same conditions in another order are not
        // equal.
        if (o instanceof SearchLogicalExpression that) {
            return this.operator == that.operator && Objects.equals(conditions, that.conditions);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, conditions);
    }
}
