/*
 * Rejects a semantic search query whose sorts use any search-result option other than the
 * similarity score. The sorts are checked in list order, and the first option that differs is
 * named in the error. An empty sort list, or one that uses only the similarity score, yields the
 * no-argument ValidationResult.
 */
package com.torneno.record.query.semanticsearch.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;

public class SimilarityScoreSortValidator implements SemanticSearchValidator {

    private final SortValidatorHelper sortValidatorHelper;

    public SimilarityScoreSortValidator(SortValidatorHelper sortValidatorHelper) {
        this.sortValidatorHelper = sortValidatorHelper;
    }

    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        return validateSearchResultSortIsSimilarityScore(sortValidatorHelper.getSearchResultSorts(semanticSearchValidatorData));
    }

    private ValidationResult validateSearchResultSortIsSimilarityScore(List<RecordSearchResultReference> searchResultSorts) {
        for (RecordSearchResultReference searchResultSort : searchResultSorts) {
            // The option is compared by reference with the SIMILARITY_SCORE constant. A match
            // moves on to the next sort, and a mismatch ends the loop with that option's name in
            // the error.
            if (searchResultSort.getSearchResultOption() != RecordSearchResultOption.SIMILARITY_SCORE) {
                return new ValidationResult(ErrorCode.SEARCH_RESULT_SORT_NOT_ON_SIMILARITY_SCORE, searchResultSort.getSearchResultOption().getName());
            }
        }

        return new ValidationResult();
    }
}
