/*
 * Rejects a record query that has too many search filters. It passes the query's logical
 * expression to the injected SearchFieldsExtractor, counts the field names it gets back, and
 * returns an error when the count is over the limit. Otherwise it returns an empty
 * ValidationResult.
 */
package com.torneno.record.query.semanticsearch.validations.filters;

import com.torneno.record.query.semanticsearch.validations.SearchFieldsExtractor;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

/**
 * Validates that a query does not have more than one search filter in its logical expression.
 */
public class MultipleSearchFiltersValidator implements SemanticSearchValidator {
    /**
     * Inclusive upper bound on the number of extracted search field names, so with 1 a second
     * search filter is already an error.
     */
    final static int MAX_ALLOWED_SEARCH_OPS = 1;
    private final SearchFieldsExtractor searchFieldsExtractor;

    public MultipleSearchFiltersValidator(SearchFieldsExtractor searchFieldsExtractor) {
        this.searchFieldsExtractor = searchFieldsExtractor;
    }

    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        // Starts as the empty result, which is what the method returns when the limit holds,
        // including when no names are extracted.
        ValidationResult validationResult = new ValidationResult();
        List<String> searchFieldNames =
                searchFieldsExtractor.extractFieldNames(
                        semanticSearchValidatorData.recordQuery().getLogicalExpression());
        // The check compares list entries, not distinct names, so its outcome follows whatever the
        // extractor puts in the list. For example, two entries means 2 > 1 and gives an error, and
        // one entry passes.
        if (searchFieldNames.size() > MAX_ALLOWED_SEARCH_OPS) {
            validationResult = new ValidationResult(ErrorCode.MORE_THAN_ONE_SEARCH_FILTER);
        }

        return validationResult;
    }
}
