/*
 * Builds a tree of logical-expression builders from a LogicalExpression value. The constructor
 * splits its mixed children into filters and nested expressions and wraps each filter in
 * RecordQueryFilterCdt. It then recurses into each nested expression that holds a filter at some
 * depth. The base class renders the tree as nested a!queryLogicalExpression calls.
 */
package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.record.queryperformancemonitor.filters.helper.ParsedLogicalExpressionFilterSearch;
import com.torneno.type.cdt.value.LogicalExpression;

import java.util.List;

public class RecordQueryLogicalExpressionCdt extends AbstractRecordQueryLogicalExpression<LogicalExpression> {

    public RecordQueryLogicalExpressionCdt(LogicalExpression logicalExpression) {
        super(logicalExpression);

        // building filter and logical expressions lists
        List<Object> logicalExpressionOrFilterOrSearch = logicalExpression.getLogicalExpressionOrFilterOrSearch();
        ParsedLogicalExpressionFilterSearch parsedCriterias = ParsedLogicalExpressionFilterSearch.parse(logicalExpressionOrFilterOrSearch);

        recordQueryFilters.addAll(parsedCriterias.getQueryFilters()
                .stream()
                .map(RecordQueryFilterCdt::new)
                .toList());

        // Children are pruned before recursion. For example, children OR() and AND(OR()) are both
        // dropped: the first is empty, and the second reaches only an empty OR(). The expression
        // passed in is not itself checked.
        recordQueryLogicalExpressions.addAll(parsedCriterias.getLogicalExpressions()
                .stream()
                .filter(this::hasAnyCriteria)
                .map(RecordQueryLogicalExpressionCdt::new)
                .toList());
    }

    public boolean hasAnyCriteria() {
        return hasAnyCriteria(getWrappedObject());
    };

    private boolean hasAnyCriteria(LogicalExpression logicalExpression) {
        // An empty child list ends the search with false before any parsing.
        if (logicalExpression.getLogicalExpressionOrFilterOrSearch().isEmpty()) {
            return false;
        }

        // check if the expression itself has a criteria
        List<Object> logicalExpressionOrFilterOrSearch = logicalExpression.getLogicalExpressionOrFilterOrSearch();
        ParsedLogicalExpressionFilterSearch parsedCriterias = ParsedLogicalExpressionFilterSearch.parse(logicalExpressionOrFilterOrSearch);
        if (!parsedCriterias.getQueryFilters().isEmpty()) {
            return true;
        }

        // return true if any child expression has a criteria
        for (LogicalExpression innerLogicalExpression : parsedCriterias.getLogicalExpressions()) {
            // Searches depth-first and stops at the first nested subtree that has a filter.
            if (hasAnyCriteria(innerLogicalExpression)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getOperator() {
        return getWrappedObject().getOperator().value();
    }
}
