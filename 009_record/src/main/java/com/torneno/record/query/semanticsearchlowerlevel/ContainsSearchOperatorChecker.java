/*
 * Reports whether a criteria tree holds any filter that uses the SEARCH operator, with one
 * overload for the common query Criteria types and one for the search query types. Both overloads
 * walk logical expressions depth-first and stop at the first match, then test the node itself as a
 * filter.
 */
package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;

public final class ContainsSearchOperatorChecker {

    private ContainsSearchOperatorChecker() {}

    public static boolean containsSemanticSearchOperator(Criteria criteria) {
        if (criteria == null) {
            return false;
        }

        // A match in any nested condition returns at once; otherwise the node falls through to the
        // filter test at the end.
        if (criteria instanceof LogicalExpression<?> logicalCriteria) {
            for (Criteria condition : logicalCriteria.getConditions()) {
                if (containsSemanticSearchOperator(condition)) {
                    return true;
                }
            }
        }

        return criteriaIsSemanticSearchFilter(criteria);
    }

    @SuppressWarnings("squid:S3776")
    private static boolean criteriaIsSemanticSearchFilter(Criteria o) {
        // A filter whose operator is null yields false.
        return o instanceof Filter<?> queryFilter
                && (queryFilter.getOperator() != null && FilterOperator.SEARCH.equals(queryFilter.getOperator()));
    }

    /**
     * Same walk, over the conditions of a SearchLogicalExpression.
     */
    public static boolean containsSemanticSearchOperator(SearchCriteria criteria) {
        if (criteria == null) {
            return false;
        }

        if (criteria instanceof SearchLogicalExpression logicalCriteria) {
            for (SearchCriteria condition : logicalCriteria.conditions()) {
                if (containsSemanticSearchOperator(condition)) {
                    return true;
                }
            }
        }

        return searchCriteriaIsSemanticSearchFilter(criteria);
    }

    @SuppressWarnings("squid:S3776")
    public static boolean searchCriteriaIsSemanticSearchFilter(SearchCriteria o) {
        return o instanceof SearchFilter queryFilter
                && (queryFilter.operator() != null && FilterOperator.SEARCH.equals(queryFilter.operator()));
    }

}
