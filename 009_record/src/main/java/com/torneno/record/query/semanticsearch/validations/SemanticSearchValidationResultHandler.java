package com.torneno.record.query.semanticsearch.validations;

public class SemanticSearchValidationResultHandler {

    /**
     * Throws if the result carries an error.
     * Otherwise does nothing, and the query continues executing.
     */
    public void handle(ValidationResult validationResult) {
        if (validationResult.hasError()) {
            // The result's error code and arguments go straight into the exception, e.g. the batch
            // limit 100.
            throw new SemanticSearchQueryValidationException(validationResult.errorCode(), validationResult.errorArgs());
        }
    }
}
