/*
 * Collects the field names targeted by search filters from two kinds of filter tree: the record
 * query's logical expression and the lower-level search criteria. Each method walks its tree depth
 * first, recursing into nested logical expressions and keeping only filters whose operator is
 * search. Names therefore come back in tree order, and duplicates are kept.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.ArrayList;
import java.util.List;

public class SearchFieldsExtractor {

    public SearchFieldsExtractor() {}

    public List<String> extractFieldNames(LogicalExpression logicalExpression) {
        List<String> searchRecordFields = new ArrayList<>();
        // Children that are neither a nested expression nor a query filter are skipped.
        logicalExpression.getLogicalExpressionOrFilterOrSearch().forEach(
                subExpression -> {
                    if (subExpression instanceof LogicalExpression subLogicalExpression) {
                        searchRecordFields.addAll(extractFieldNames(subLogicalExpression));
                    } else if (subExpression instanceof QueryFilter queryFilter) {
                        // The operator string is compared exactly to the literal "search", so the
                        // case must match.
                        if (queryFilter.getOperator().equals("search")) {
                            searchRecordFields.add(queryFilter.getField());
                        }
                    }
                }
        );
        return searchRecordFields;
    }

    public List<String> extractFieldNames(SearchCriteria searchCriteria) {
        SearchLogicalExpression logicalExpression;
        // A single criterion is wrapped in an AND expression of one condition, so the same walk
        // handles both shapes. For example, a lone search filter on field x yields [x].
        if (searchCriteria instanceof SearchLogicalExpression casted) {
            logicalExpression = casted;
        } else {
            logicalExpression = new SearchLogicalExpression(LogicalOperator.AND, List.of(searchCriteria));
        }

        List<String> searchRecordFields = new ArrayList<>();
        logicalExpression.conditions().forEach(
                subExpression -> {
                    if (subExpression instanceof SearchLogicalExpression subLogicalExpression) {
                        searchRecordFields.addAll(extractFieldNames(subLogicalExpression));
                    } else if (subExpression instanceof SearchFilter searchFilter) {
                        // Here the operator is an enum compared by identity, unlike the string
                        // check in the other overload.
                        if (searchFilter.operator() == FilterOperator.SEARCH) {
                            searchRecordFields.add(searchFilter.field());
                        }
                    }
                }
        );
        return searchRecordFields;
    }
}
