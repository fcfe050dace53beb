/*
 * Runs a list of low-level validators over one query. The query is converted to a SearchQuery once
 * and passed to each validator in list order. The first result with an error is returned. If no
 * validator fails, or the list is empty, a no-argument ValidationResult comes back.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations;

import com.torneno.record.query.SupportsRelatedRecordQuery;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.typeconverters.AdsQueryToSearchQueryConverter;

import java.util.List;

public class LowLevelCompositeSemanticSearchValidator {
    private final List<LowLevelSemanticSearchValidator> semanticSearchValidators;
    private final AdsQueryToSearchQueryConverter adsQueryToSearchQueryConverter;

    public LowLevelCompositeSemanticSearchValidator(List<LowLevelSemanticSearchValidator> semanticSearchValidators, AdsQueryToSearchQueryConverter adsQueryToSearchQueryConverter) {
        this.semanticSearchValidators = semanticSearchValidators;
        this.adsQueryToSearchQueryConverter = adsQueryToSearchQueryConverter;
    }

    public ValidationResult validate(SupportsRelatedRecordQuery query) {
        // Conversion runs before any validator, and an exception thrown during conversion
        // propagates out of validate.
        SearchQuery searchQuery = adsQueryToSearchQueryConverter.from(query);
        // List order matters: an error from an earlier validator hides any error a later one would
        // report.
        for (LowLevelSemanticSearchValidator validator : semanticSearchValidators) {
            ValidationResult validationResult = validator.validate(searchQuery);
            if (validationResult.hasError()) {
                return validationResult;
            }
        }
        return new ValidationResult();
    }
}
