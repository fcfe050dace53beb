/*
 * Reports an error when a query's criteria contain more than one combined similarity score filter.
 * The tree is walked depth-first with a flag recording whether a first such filter has been seen.
 * The second one found is returned and its display name goes into the error; an empty result means
 * no error.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public class MultipleCombinedSimilarityScoreValidator implements LowLevelSemanticSearchValidator
{

    @Override
    public ValidationResult validate(SearchQuery searchQuery)
    {
        SearchCriteria criteria = searchQuery.criteria();
        Optional<SearchCriteria> duplicateCriteria = findDuplicateCombinedSimilarityScoreFilter(criteria);
        return duplicateCriteria.map(
            searchCriteria -> new ValidationResult(ErrorCode.MULTIPLE_COMBINED_SIMILARITY_SCORES,
                CombinedSimilarityScoreUtils.getCombinedReferenceDisplayName(searchCriteria)))
            .orElseGet(ValidationResult::new);
    }

    private Optional<SearchCriteria> findDuplicateCombinedSimilarityScoreFilter(SearchCriteria criteria)
    {
        return findDuplicateCombinedSimilarityScoreFilterIterator(criteria, false);
    }

    private Optional<SearchCriteria> findDuplicateCombinedSimilarityScoreFilterIterator(SearchCriteria criteria, boolean foundFirst)
    {
        // Only matters at the root, since logical expressions are never combined filters: a query
        // that is one such filter counts it and then returns empty.
        if (CombinedSimilarityScoreUtils.isCombinedSimilarityScoreFilter(criteria))
        {
            if (foundFirst)
            {
                return Optional.of(criteria);
            }
            foundFirst = true;
        }

        if (criteria instanceof SearchLogicalExpression expression)
        {
            for (SearchCriteria searchCriteria : expression.conditions())
            {
                // Direct children are tested here rather than by recursion, so each one is counted
                // once.
                if (CombinedSimilarityScoreUtils.isCombinedSimilarityScoreFilter(searchCriteria))
                {
                    if (foundFirst)
                    {
                        return Optional.of(searchCriteria);
                    }
                    foundFirst = true;
                }
                else if (searchCriteria instanceof SearchLogicalExpression subLogicalExpression)
                {
                    // foundFirst is passed by value, so a match found inside a sub-expression
                    // stays local to it; for AND(AND(X), Y) with X and Y both combined filters, X
                    // sets the flag only in the inner call, and Y is then the first at the outer
                    // level.
                    Optional<SearchCriteria> result = findDuplicateCombinedSimilarityScoreFilterIterator(subLogicalExpression, foundFirst);
                    if (result.isPresent())
                    {
                        return result;
                    }
                }
            }
        }
        return Optional.empty();
    }
}
