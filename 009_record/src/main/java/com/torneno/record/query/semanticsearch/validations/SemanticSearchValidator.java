package com.torneno.record.query.semanticsearch.validations;

/**
 * General interface for any validations that need to be done
 * before doing a Semantic Search.
 */
public interface SemanticSearchValidator {

    /**
     * Return an empty ValidationResult for success. Any error stops the composite at this
     * validator.
     */
    ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData);
}
