/*
 * Splits a list of sorts into the search-result sorts, turned into references, and the ordinary
 * sorts that come before the first of them, while keeping the list it was given.
 */
package com.torneno.record.query.semanticsearchlowerlevel.querypojos;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*
 * A wrapper that will automatically convert SortInfo's to RecordSearchResultReferences if they refer to search results.
 */
public class SearchSorts {

    private final List<SortInfo> allSortInfos;
    private final List<SortInfo> preliminarySortInfos;
    private final List<RecordSearchResultReference> searchResultSorts;

    public SearchSorts(List<SortInfo> sortInfos) {
        List<SortInfo> preliminarySortInfosList = new ArrayList<>();
        List<RecordSearchResultReference> searchResultSortsList = new ArrayList<>();
        // A null list fails at this loop; null entries are skipped below but stay in allSortInfos.
        for (SortInfo sortInfo : sortInfos) {
            if (sortInfo == null) {
                continue;
            }

            String sortField = sortInfo.getField();
            if (RecordSearchResultReference.isSearchResult(sortField)) {
                searchResultSortsList.add(new RecordSearchResultReference(sortInfo.getField()));
            } else {
                // Ordinary sorts after the first search-result sort are dropped from the
                // preliminary list: for [a, R1, b, R2], where R1 and R2 name search results, the
                // preliminary list is [a], the search-result sorts are references for R1 and R2,
                // and b appears only in allSortInfos.
                if (searchResultSortsList.isEmpty()) {
                    preliminarySortInfosList.add(sortInfo);
                }
            }
        }
        // The caller's list is kept itself, not a copy.
        this.allSortInfos = sortInfos;
        this.preliminarySortInfos = preliminarySortInfosList;
        this.searchResultSorts = searchResultSortsList;
    }

    public List<SortInfo> getAllSortInfos() {
        return allSortInfos;
    }

    public List<RecordSearchResultReference> getSearchResultSorts() {
        return searchResultSorts;
    }

    public List<SortInfo> getPreliminarySortInfos() {
        return preliminarySortInfos;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof SearchSorts that) {
            return Objects.equals(allSortInfos, that.allSortInfos)
                    && Objects.equals(preliminarySortInfos, that.preliminarySortInfos)
                    && Objects.equals(searchResultSorts, that.searchResultSorts);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(allSortInfos, preliminarySortInfos, searchResultSorts);
    }
}
