/*
 * When the criteria contain a semantic search operator, rejects the query with
 * SEARCH_IN_AGGREGATION if every non-search-result projection is an aggregation; otherwise it
 * passes.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations;

import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.ContainsSearchOperatorChecker;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class LowLevelNoAggregationValidator implements LowLevelSemanticSearchValidator {

    @Override
    public ValidationResult validate(SearchQuery searchQuery) {
        if (ContainsSearchOperatorChecker.containsSemanticSearchOperator(searchQuery.criteria())) {
            // allMatch returns true on an empty stream, so a search query with no
            // non-search-result projections is also rejected. A mix of aggregation and plain
            // projections passes.
            boolean hasAggregation = searchQuery.searchProjections().getNonSearchResultProjections().stream().allMatch(ComplexRecordProjection::isAggregation);
            if (hasAggregation) {
                return new ValidationResult(ErrorCode.SEARCH_IN_AGGREGATION);
            }
        }
        return new ValidationResult();
    }
}
