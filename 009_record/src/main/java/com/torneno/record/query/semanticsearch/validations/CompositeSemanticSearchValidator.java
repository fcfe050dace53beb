/*
 * Runs a list of semantic search validators in order against one bundle of the query, its selected
 * fields and the record type id. It returns the first failing result, or a successful one if none
 * fail.
 */
package com.torneno.record.query.semanticsearch.validations;

import com.torneno.type.cdt.value.RecordQuery;

import java.util.List;

public class CompositeSemanticSearchValidator {
    private final List<SemanticSearchValidator> semanticSearchValidators;

    public CompositeSemanticSearchValidator(List<SemanticSearchValidator> semanticSearchValidators) {
        this.semanticSearchValidators = semanticSearchValidators;
    }

    public ValidationResult validate(RecordQuery recordQuery, String[] selectedFields, String recordTypeUuid) {
        var semanticValidatorData = new SemanticSearchValidatorData(recordQuery, selectedFields, recordTypeUuid);
        // The loop stops at the first error, so later validators never run and the list order
        // decides which error is reported. An empty list yields success.
        for (SemanticSearchValidator validator : semanticSearchValidators) {
            ValidationResult validationResult = validator.validate(semanticValidatorData);
            if (validationResult.hasError()) {
                return validationResult;
            }
        }
        return new ValidationResult();
    }
}
