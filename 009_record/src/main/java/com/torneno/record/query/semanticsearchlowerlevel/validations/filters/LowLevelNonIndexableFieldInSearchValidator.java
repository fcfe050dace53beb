/*
 * Rejects a query when a search-operator filter targets a record field that is not indexable.
 * validate first lets through queries without a semantic search operator; otherwise it walks the
 * criteria tree. For each search filter it asks the metadata fetcher which record type and field
 * UUID the filter field resolves to, then looks that field up on the record type and checks its
 * indexable flag. The first failing filter ends the walk and its result is returned. A field UUID
 * that the record type cannot find aborts validation with an exception instead of a result.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.filters;

import com.torneno.common.query.FilterOperator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadata;
import com.torneno.record.query.semanticsearch.SemanticSearchQueryTransformationMetadataFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchQueryValidationException;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.ContainsSearchOperatorChecker;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchCriteria;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchFilter;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchLogicalExpression;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.NoSuchElementException;

public class LowLevelNonIndexableFieldInSearchValidator implements LowLevelSemanticSearchValidator
{
    /**
     * Resolves a filter field, relative to the base record type, to the record type and field UUID
     * that are checked for indexability.
     */
    private final SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher;

    public LowLevelNonIndexableFieldInSearchValidator(SemanticSearchQueryTransformationMetadataFetcher semanticSearchQueryTransformationMetadataFetcher)
    {
        this.semanticSearchQueryTransformationMetadataFetcher = semanticSearchQueryTransformationMetadataFetcher;
    }

    @Override
    public ValidationResult validate(SearchQuery query)
    {
        // A query with no search operator needs no metadata lookups, so it passes at once.
        if (ContainsSearchOperatorChecker.containsSemanticSearchOperator(query.criteria()))
        {
            return validateSearchFieldIsIndexable(query.criteria(), query.recordTypeDefinition().getUuid());
        }
        return new ValidationResult();
    }

    /**
     * Recurses through nested logical expressions, always passing the base record type UUID down
     * unchanged; filters with any operator other than search, and other criteria kinds, are
     * ignored.
     */
    private ValidationResult validateSearchFieldIsIndexable(SearchCriteria criteria, String baseRecordTypeUuid)
    {
        if (criteria instanceof SearchLogicalExpression logicalExpression)
        {
            for (SearchCriteria searchCriteria : logicalExpression.conditions())
            {
                if (searchCriteria instanceof SearchFilter searchFilter && FilterOperator.SEARCH == searchFilter.operator())
                {
                    String searchTerm = "unused";  // For validations, the search term is irrelevant
                    SemanticSearchQueryTransformationMetadata metadata = semanticSearchQueryTransformationMetadataFetcher.get(baseRecordTypeUuid, searchFilter.field(), searchTerm);
                    ValidationResult result = validateSearchFieldIsIndexable(metadata.recordType(), metadata.searchFieldUuid());
                    // Returning on the first error means later filters are never fetched or
                    // checked.
                    if (result.hasError())
                    {
                        return result;
                    }
                }
                else if (searchCriteria instanceof SearchLogicalExpression subLogicalExpression)
                {
                    ValidationResult result = validateSearchFieldIsIndexable(subLogicalExpression, baseRecordTypeUuid);
                    if (result.hasError())
                    {
                        return result;
                    }
                }
            }
        }
        else if (criteria instanceof SearchFilter searchFilter && FilterOperator.SEARCH == searchFilter.operator())
        {
            String searchTerm = "unused";  // For validations, the search term is irrelevant
            // Same lookup and check when the whole criteria is a single search filter with no
            // enclosing logical expression.
            SemanticSearchQueryTransformationMetadata metadata = semanticSearchQueryTransformationMetadataFetcher.get(baseRecordTypeUuid, searchFilter.field(), searchTerm);
            ValidationResult result = validateSearchFieldIsIndexable(metadata.recordType(), metadata.searchFieldUuid());
            if (result.hasError())
            {
                return result;
            }
        }
        return new ValidationResult();
    }

    private ValidationResult validateSearchFieldIsIndexable(SupportsReadOnlyReplicatedRecordType recordType, String recordFieldUuid)
        throws SemanticSearchQueryValidationException
    {
        ReadOnlyRecordSourceField sourceField;
        try
        {
            // An empty Optional makes get throw NoSuchElementException, which is turned below into
            // a validation exception carrying the unexpected-error code.
            sourceField = (ReadOnlyRecordSourceField) recordType.getReadOnlyRecordFieldByUuid(recordFieldUuid).get();
        }
        catch (NoSuchElementException e)
        {
            throw new SemanticSearchQueryValidationException(e, ErrorCode.UNEXPECTED_SEMANTIC_SEARCH_VALIDATION_ERROR, e.getMessage());
        }

        if (!sourceField.getIsIndexable())
        {
            // The error names the field and the record type it belongs to.
            return new ValidationResult(ErrorCode.NON_INDEXABLE_RECORD_FIELD_SEARCH, sourceField.getFieldName(), recordType.getName());
        }
        return new ValidationResult();
    }
}
