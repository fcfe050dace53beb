/*
 * Rejects queries whose criteria contain a semantic search operator and whose batch size is above
 * the limit; the error carries the limit value.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations;

import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.ContainsSearchOperatorChecker;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class LowLevelBatchSizeValidator implements LowLevelSemanticSearchValidator {

    /**
     * The limit is inclusive: a batch size of 100 passes and 101 fails.
     */
    static final int MAX_SEMANTIC_SEARCH_BATCH_SIZE = 100;

    @Override
    public ValidationResult validate(SearchQuery searchQuery) {
        // Queries without a semantic search operator pass at any batch size. The size checked is
        // the original batch size, which the forward converter copies unchanged.
        if (ContainsSearchOperatorChecker.containsSemanticSearchOperator(searchQuery.criteria()) && searchQuery.searchPagingInfo().batchSize() > MAX_SEMANTIC_SEARCH_BATCH_SIZE) {
            return new ValidationResult(ErrorCode.INVALID_BATCH_SIZE_WITH_SEARCH, MAX_SEMANTIC_SEARCH_BATCH_SIZE);
        }
        return new ValidationResult();
    }
}
