/*
 * Static checks for whether a logical expression tree contains, at any depth, a query filter whose
 * operator is "search".
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.List;

public final class SemanticSearchQueryFilterUtils {

    private SemanticSearchQueryFilterUtils() {
    }

    public static boolean containsSemanticSearchOperator(LogicalExpression originalLogicalExpression) {
        if (originalLogicalExpression == null) {
            return false;
        }
        List<Object> logicalExpressionObjects = originalLogicalExpression.getLogicalExpressionOrFilterOrSearch();
        return containsSemanticSearchOperator(logicalExpressionObjects);
    }

    /**
     * Depth-first search that returns on the first match; a null list counts as no match.
     */
    private static boolean containsSemanticSearchOperator(List<Object> logicalExpressionObjects) {
        if (logicalExpressionObjects == null) {
            return false;
        }
        for (Object o : logicalExpressionObjects) {
            if (objectIsSemanticSearchFilter(o)) {
                return true;
            }

            // Only LogicalExpression children are descended into; other objects that are not
            // search filters are ignored.
            if (o instanceof LogicalExpression logicalExpression) {
                List<Object> nestedLogicalExpressionObjects =
                        logicalExpression.getLogicalExpressionOrFilterOrSearch();
                if (containsSemanticSearchOperator(nestedLogicalExpressionObjects)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The literal is compared against the operator, so a null operator simply gives false.
     */
    public static boolean objectIsSemanticSearchFilter(Object o) {
        return o instanceof QueryFilter queryFilter && "search"
                .equals(queryFilter.getOperator());
    }

}
