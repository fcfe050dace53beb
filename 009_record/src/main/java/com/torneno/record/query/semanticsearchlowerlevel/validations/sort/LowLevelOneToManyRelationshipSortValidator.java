/*
 * Rejects a low-level semantic search that sorts on a field reached through a to-many
 * relationship. For each sort reference, the fetcher supplies the relationships to the search
 * record type along that reference's record type and relationship path. Each relationship is
 * paired with the sort's option name, and any pair whose type is N-to-many makes validate return
 * SORTING_BY_X_TO_MANY_RELATED_FIELD naming that option. With no sorts, or none crossing such a
 * relationship, an empty ValidationResult is returned.
 */
package com.torneno.record.query.semanticsearchlowerlevel.validations.sort;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.semanticsearch.validations.SearchRecordRelationshipFetcher;
import com.torneno.record.query.semanticsearch.validations.ValidationResult;
import com.torneno.record.query.semanticsearchlowerlevel.querypojos.SearchQuery;
import com.torneno.record.query.semanticsearchlowerlevel.validations.LowLevelSemanticSearchValidator;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Optional;

public class LowLevelOneToManyRelationshipSortValidator implements LowLevelSemanticSearchValidator {

  /**
   * Queried once for each sort reference that is examined; its answer decides which relationship
   * types get checked.
   */
  private final SearchRecordRelationshipFetcher searchRecordRelationshipFetcher;

  public LowLevelOneToManyRelationshipSortValidator(SearchRecordRelationshipFetcher searchRecordRelationshipFetcher) {
    this.searchRecordRelationshipFetcher = searchRecordRelationshipFetcher;
  }

  @Override
  public ValidationResult validate(SearchQuery searchQuery) {
    Optional<SearchResultReferenceRelationshipPair> searchResultOptionAndRelationshipType =
        getSearchResultOptionAndRelationshipType(searchQuery.searchPagingInfo().sorts().getSearchResultSorts());
    if (searchResultOptionAndRelationshipType.isPresent()) {
      SearchResultReferenceRelationshipPair pair = searchResultOptionAndRelationshipType.get();
      return new ValidationResult(ErrorCode.SORTING_BY_X_TO_MANY_RELATED_FIELD, pair.searchResultOptionName);
    }

    return new ValidationResult();
  }

  /**
   * Streams lazily, so later sorts are not looked up once a matching pair is found, and a sort
   * with no relationships contributes no pairs. When several pairs match, which one is returned is
   * left to findAny.
   */
  private Optional<SearchResultReferenceRelationshipPair> getSearchResultOptionAndRelationshipType(
      List<RecordSearchResultReference> sortSearchResultReferences) {
    return sortSearchResultReferences.stream()
        .flatMap(reference -> {
          List<ReadOnlyRecordRelationship> searchRelationships =
              searchRecordRelationshipFetcher.getRelationshipsToSearchRecordType(reference.getRecordTypeUuid(),
                  reference.getRelationshipPath());

          return searchRelationships.stream()
              .map(relationship -> new SearchResultReferenceRelationshipPair(reference, relationship));
        })
        .filter(pair -> RelationshipType.isNToMany(pair.relationshipType))
        .findAny();
  }

  /**
   * Keeps only the option name for the error message and the relationship type for the filter,
   * dropping the rest of the reference and relationship.
   */
  private static final class SearchResultReferenceRelationshipPair {
    private final String searchResultOptionName;
    private final RelationshipType relationshipType;

    public SearchResultReferenceRelationshipPair(RecordSearchResultReference reference, ReadOnlyRecordRelationship relationship) {
      this.searchResultOptionName = reference.getSearchResultOption().getName();
      this.relationshipType = relationship.getRelationshipType();
    }
  }
}
