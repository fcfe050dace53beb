/*
 * Rejects a record query whose requested batch size is above a fixed limit, but only when its
 * filter expression uses the semantic search operator. Queries without that operator pass with an
 * empty, successful result.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.record.query.semanticsearch.SemanticSearchQueryFilterUtils;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.LogicalExpression;

public class BatchSizeValidator implements SemanticSearchValidator {
    /**
     * Inclusive upper bound: a batch size of 100 passes and 101 fails.
     */
    static final int MAX_SEMANTIC_SEARCH_BATCH_SIZE = 100;

    /**
     * This is to validate that batch size doesn't exceed the max batch size for searching.
     */
    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        LogicalExpression queryExpression = semanticSearchValidatorData.recordQuery().getLogicalExpression();
        if (SemanticSearchQueryFilterUtils.containsSemanticSearchOperator(queryExpression)) {
            return validateBatchSize(semanticSearchValidatorData);
        }
        return new ValidationResult();
    }

    private static ValidationResult validateBatchSize(SemanticSearchValidatorData semanticSearchValidatorData) {
        // The comparison is strictly greater-than, so exactly 100 is accepted. The limit itself is
        // passed along as the error argument.
        if (semanticSearchValidatorData.recordQuery().getPagingInfo().getBatchSize() > MAX_SEMANTIC_SEARCH_BATCH_SIZE) {
            return new ValidationResult(ErrorCode.INVALID_BATCH_SIZE_WITH_SEARCH, MAX_SEMANTIC_SEARCH_BATCH_SIZE);
        }
        return new ValidationResult();
    }
}
