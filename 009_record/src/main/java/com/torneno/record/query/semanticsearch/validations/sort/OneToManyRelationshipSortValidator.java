/*
 * Rejects a semantic search query that sorts on a search-result option reached through a
 * relationship whose type RelationshipType.isNToMany accepts. For each sort reference, the fetcher
 * returns the relationships from the reference's record type along its relationship path to the
 * search record type. Each relationship is paired with its reference, and the first qualifying
 * pair found produces an error naming that option. With no sorts, or no such relationship, the
 * no-argument ValidationResult is returned.
 */
package com.torneno.record.query.semanticsearch.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.SearchRecordRelationshipFetcher;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidator;
import com.torneno.record.query.semanticsearch.validations.SemanticSearchValidatorData;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Optional;

public class OneToManyRelationshipSortValidator implements SemanticSearchValidator {

    private final SearchRecordRelationshipFetcher searchRecordRelationshipFetcher;
    private final SortValidatorHelper sortValidatorHelper;

    public OneToManyRelationshipSortValidator(
        SearchRecordRelationshipFetcher searchRecordRelationshipFetcher,
        SortValidatorHelper sortValidatorHelper
    ) {
        this.searchRecordRelationshipFetcher = searchRecordRelationshipFetcher;
        this.sortValidatorHelper = sortValidatorHelper;
    }

    @Override
    public ValidationResult validate(SemanticSearchValidatorData semanticSearchValidatorData) {
        List<RecordSearchResultReference> sortSearchResultReferences = sortValidatorHelper.getSearchResultSorts(
            semanticSearchValidatorData
        );

        Optional<SearchResultReferenceRelationshipPair> searchResultOptionAndRelationshipType = getSearchResultOptionAndRelationshipType(
            sortSearchResultReferences
        );

        // Only one offending option is reported even when several sorts qualify.
        if (searchResultOptionAndRelationshipType.isPresent()) {
            SearchResultReferenceRelationshipPair pair = searchResultOptionAndRelationshipType.get();
            return new ValidationResult(ErrorCode.SORTING_BY_X_TO_MANY_RELATED_FIELD, pair.searchResultOptionName);
        }

        return new ValidationResult();
    }

    private Optional<SearchResultReferenceRelationshipPair> getSearchResultOptionAndRelationshipType(
        List<RecordSearchResultReference> sortSearchResultReferences
    ) {
        // findAny stops the stream at a match, so relationships for the remaining sort references
        // are not fetched once one is found.
        return sortSearchResultReferences.stream()
            .flatMap(reference -> {
                // A reference can yield several relationships, one pair each, so any one of them
                // being N-to-many flags that sort.
                List<ReadOnlyRecordRelationship> searchRelationships = searchRecordRelationshipFetcher.getRelationshipsToSearchRecordType(
                    reference.getRecordTypeUuid(),
                    reference.getRelationshipPath()
                );
                return searchRelationships.stream().map(relationship -> new SearchResultReferenceRelationshipPair(reference, relationship));
            })
            .filter(pair -> RelationshipType.isNToMany(pair.relationshipType))
            .findAny();
    }

    /**
     * Keeps only the option name for the error message and the relationship type for the filter,
     * not the reference or relationship objects themselves.
     */
    private static final class SearchResultReferenceRelationshipPair {

        private final String searchResultOptionName;
        private final RelationshipType relationshipType;

        public SearchResultReferenceRelationshipPair(RecordSearchResultReference reference, ReadOnlyRecordRelationship relationship) {
            searchResultOptionName = reference.getSearchResultOption().getName();
            relationshipType = relationship.getRelationshipType();
        }
    }
}
