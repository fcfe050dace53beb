/*
 * Checks that each semantic search filter in a record query's logical expression targets an
 * indexable record field. validate first asks SemanticSearchQueryFilterUtils whether any semantic
 * search operator is present. If one is, it walks the expression tree depth-first from the query's
 * base record type. For each search filter, the metadata fetcher resolves the filter's field to a
 * record type and a search field UUID. That field is then looked up, and the first one that isn't
 * indexable becomes the error. A field UUID that the record type can't find is thrown as a
 * SemanticSearchQueryValidationException rather than returned as a result.
 */
package com.torneno.record.query.semanticsearch.validations.filters;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryFilterUtils;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchQueryValidationException;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.value.LogicalExpression;
import com.torneno.type.cdt.value.QueryFilter;

import java.util.NoSuchElementException;

/**
 * Validates that all semantic search operations are on indexable fields.
 */
public class NonIndexableFieldInSearchValidator implements SemanticSearchValidator {
    private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;

    public NonIndexableFieldInSearchValidator(SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher) {
        this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
    }

    /**
     * @param semanticSearchValidatorData data generated for a {@code RecordQuery} that needs to be validated against
     * the semantic search validators.
     */
    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        // Quick check that lets queries without any semantic search operator skip the tree walk
        // and every metadata fetch.
        if (SemanticSearchQueryFilterUtils.containsSemanticSearchOperator(semanticSearchValidatorData.recordQuery().getLogicalExpression())) {
            return validateSearchFieldIsIndexable(semanticSearchValidatorData.recordQuery().getLogicalExpression(), semanticSearchValidatorData.recordTypeUuid());
        }
        return new ValidationResult();
    }

    /**
     * Goes through sub-expressions in list order and returns the first error found. Nested
     * expressions and later siblings after a failure are never visited. Elements that are neither
     * search filters nor logical expressions are ignored.
     */
    private ValidationResult validateSearchFieldIsIndexable(LogicalExpression logicalExpression, String baseRecordTypeUuid) {
        for (Object subExpression : logicalExpression.getLogicalExpressionOrFilterOrSearch()) {
            if (SemanticSearchQueryFilterUtils.objectIsSemanticSearchFilter(subExpression)) {
                QueryFilter queryFilter = (QueryFilter) subExpression;
                // Only the record type and search field UUID of the fetched metadata are read, so
                // the term given to the fetcher has no effect on the outcome here.
                final String searchTerm = "unused"; // we aren't interested in the search term at this time so we pass a dummy default value here.
                SemanticSearchQueryTransformationMetadata metadata =
                        semanticSearchQueryTransformationMetadataFetcher.get(baseRecordTypeUuid, queryFilter.getField(), searchTerm);
                ValidationResult result = validateSearchFieldIsIndexable(metadata.recordType(), metadata.searchFieldUuid());
                if (result.hasError()) {
                    return result;
                }
            } else if (subExpression instanceof LogicalExpression subLogicalExpression) {
                ValidationResult result = validateSearchFieldIsIndexable(subLogicalExpression, baseRecordTypeUuid);
                if (result.hasError()) {
                    return result;
                }
            }
        }

        return new ValidationResult();
    }

    /**** HELPER METHODS *****/

    private ValidationResult validateSearchFieldIsIndexable(SupportsReadOnlyReplicatedRecordType recordType, String recordFieldUuid)
            throws SemanticSearchQueryValidationException {
        // Overload that checks a single field. It takes the already resolved record type and the
        // field UUID instead of an expression.
        ReadOnlyRecordSourceField sourceField;
        try {
            // Optional.get throws NoSuchElementException when the record type has no field with
            // this UUID. The catch turns that into an unexpected-validation-error exception that
            // carries the original message.
            sourceField = recordType.getReadOnlyRecordFieldByUuid(recordFieldUuid).get();
        } catch (NoSuchElementException e) {
            throw new SemanticSearchQueryValidationException(e, ErrorCode.UNEXPECTED_SEMANTIC_SEARCH_VALIDATION_ERROR, e.getMessage());
        }
        // The error carries the field name and the record type name, in that order, as its message
        // arguments.
        if (!sourceField.getIsIndexable()) {
            return new ValidationResult(ErrorCode.NON_INDEXABLE_RECORD_FIELD_SEARCH, sourceField.getFieldName(), recordType.getName());
        }
        return new ValidationResult();
    }
}
