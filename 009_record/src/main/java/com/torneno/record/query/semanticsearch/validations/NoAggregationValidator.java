/*
 * Fails a record query that uses the semantic search operator in its filters and also requests
 * aggregation columns. Any other query passes.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.record.query.semanticsearch.SemanticSearchQueryFilterUtils;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class NoAggregationValidator implements SemanticSearchValidator {

    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        var filters = semanticSearchValidatorData.recordQuery().getLogicalExpression();
        if (SemanticSearchQueryFilterUtils.containsSemanticSearchOperator(filters)) {
            return validateNoAggregations(semanticSearchValidatorData);
        }
        return new ValidationResult();
    }

    private static ValidationResult validateNoAggregations(SemanticSearchValidatorData semanticSearchValidatorData) {
        // An aggregation with zero columns counts as no aggregation, so it passes even alongside a
        // search.
        if (!semanticSearchValidatorData.recordQuery().getAggregation().getColumns().isEmpty()) {
            return new ValidationResult(ErrorCode.SEARCH_IN_AGGREGATION);
        }
        return new ValidationResult();
    }
}
