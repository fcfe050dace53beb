/*
 * Allows sorting only by similarity score: validate walks the query's sorts in order and reports
 * SEARCH_RESULT_SORT_NOT_ON_SIMILARITY_SCORE with the name of the first sort using any other
 * option.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultOption;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

/**
 * Checks that any sort is being performed on the {@link RecordSearchResultOption#SIMILARITY_SCORE}.
 */
public class LowLevelSimilarityScoreSortValidator implements LowLevelSemanticSearchValidator {
  @Override
  public ValidationResult validate(SearchQuery searchQuery) {
    // Options are compared by identity with !=; with no sorts nothing is found and the query
    // passes.
    Optional<RecordSearchResultReference> invalidSort = searchQuery.searchPagingInfo().sorts().getSearchResultSorts()
        .stream()
        .filter(sort -> sort.getSearchResultOption() != RecordSearchResultOption.SIMILARITY_SCORE)
        .findFirst();

    // An empty ValidationResult, meaning no error, is built only when every sort uses the
    // similarity score.
    return invalidSort.map(
        recordSearchResultReference ->
            new ValidationResult(
                ErrorCode.SEARCH_RESULT_SORT_NOT_ON_SIMILARITY_SCORE,
                recordSearchResultReference.getSearchResultOption().getName()
            ))
        .orElseGet(ValidationResult::new);
  }
}
