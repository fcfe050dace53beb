/*
 * Splits a query's projections into search-result references and all other projections, keeping
 * the original order within each list. SearchQuery carries an instance, and the related-record
 * sorter reads the non-search-result list to find related projections.
 */
package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.SupportsRelatedRecordQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents the fields that should be returned from a search query.
 *
 * @see SupportsRelatedRecordQuery#getProjections()
 */
public class SearchProjections {

    private final List<RecordSearchResultReference> searchResultProjections;
    private final List<ComplexRecordProjection> nonSearchResultProjections;

    public SearchProjections(SupportsRelatedRecordQuery query) {
        List<RecordSearchResultReference> searchResultSelectionsList = new ArrayList<>();
        List<ComplexRecordProjection> nonSearchResultSelectionsList = new ArrayList<>();
        // A null projection list yields two empty lists rather than failing.
        if (query.getProjections() != null) {
            for (ComplexRecordProjection projection : query.getProjections()) {
                String projectionName = projection.getProjectionName();
                // The test is on the projection name only; a matching projection is replaced by a
                // new reference built from that name, so no other detail of it is kept.
                if (RecordSearchResultReference.isSearchResult(projectionName)) {
                    searchResultSelectionsList.add(new RecordSearchResultReference(projectionName));
                } else {
                    nonSearchResultSelectionsList.add(projection);
                }
            }
        }
        this.searchResultProjections = searchResultSelectionsList;
        this.nonSearchResultProjections = nonSearchResultSelectionsList;
    }

    /**
     * Stores the given lists as they are, without copying, and the getters return them directly,
     * so changes made by either side are shared.
     */
    public SearchProjections(
            List<RecordSearchResultReference> searchResultSelections,
            List<ComplexRecordProjection> nonSearchResultSelections
    ) {
        this.searchResultProjections = searchResultSelections;
        this.nonSearchResultProjections = nonSearchResultSelections;
    }

    public List<RecordSearchResultReference> getSearchResultProjections() {
        return searchResultProjections;
    }

    public List<ComplexRecordProjection> getNonSearchResultProjections() {
        return nonSearchResultProjections;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Both lists are compared in order, so the same projections in a different order make
        // unequal instances.
        if (o instanceof SearchProjections that) {
            return Objects.equals(searchResultProjections, that.searchResultProjections)
                    && Objects.equals(nonSearchResultProjections, that.nonSearchResultProjections);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchResultProjections, nonSearchResultProjections);
    }
}
