/*
 * Rejects a combined similarity score filter that sits deeper than directly inside the top logical
 * expression, reporting the first one found.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public class NestedCombinedSimilarityScoreValidator implements LowLevelSemanticSearchValidator
{

    @Override
    public ValidationResult validate(SearchQuery searchQuery)
    {
        SearchCriteria criteria = searchQuery.criteria();
        Optional<SearchCriteria> nestedCriteria = findNestedCombinedSimilarityScore(criteria, 0);
        return nestedCriteria.map(searchCriteria -> new ValidationResult(ErrorCode.NESTED_COMBINED_SIMILARITY_SCORE,
                CombinedSimilarityScoreUtils.getCombinedReferenceDisplayName(searchCriteria)))
            .orElseGet(ValidationResult::new);
    }

    /**
     * Depth starts at 0 for the root and rises by one per logical expression: for AND(F) the
     * filter F has depth 1 and passes, while for AND(OR(F)) it has depth 2 and is returned.
     */
    private Optional<SearchCriteria> findNestedCombinedSimilarityScore(SearchCriteria criteria, int depth)
    {
        // Null criteria or conditions yield no match instead of failing.
        if (criteria == null)
        {
            return Optional.empty();
        }

        if (CombinedSimilarityScoreUtils.isCombinedSimilarityScoreFilter(criteria) && depth > 1)
        {
            return Optional.of(criteria);
        }

        if (criteria instanceof SearchLogicalExpression nestedExpression)
        {
            // The stream is lazy, so findFirst stops at the first condition that yields a match;
            // orElse unwraps the outer Optional back to an empty one.
            return nestedExpression.conditions()
                .stream()
                .map(condition -> findNestedCombinedSimilarityScore(condition, depth + 1))
                .filter(Optional::isPresent)
                .findFirst()
                .orElse(Optional.empty());
        }
        return Optional.empty();
    }
}
