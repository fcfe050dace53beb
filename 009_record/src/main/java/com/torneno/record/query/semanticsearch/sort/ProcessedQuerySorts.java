/*
 * Splits a query's sort infos into ordinary sorts and search-result sorts. Fields that
 * RecordSearchResultReference.isSearchResult recognizes become references. Other sorts are kept
 * only until the first search-result sort appears; ordinary sorts after it are dropped. Null
 * entries are skipped.
 */
package com.torneno.record.query.semanticsearch.sort;

import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.type.cdt.value.SortInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessedQuerySorts {
  private final List<SortInfo> preliminarySortInfos;
  private final List<RecordSearchResultReference> searchResultSorts;

  public ProcessedQuerySorts(List<SortInfo> sortInfos) {
    List<SortInfo> preliminarySortInfosList = new ArrayList<>();
    List<RecordSearchResultReference> searchResultSortsList = new ArrayList<>();

    for (SortInfo sortInfo : sortInfos) {
      if (sortInfo == null) {
        continue;
      }
      String sortField = sortInfo.getField();
      if (RecordSearchResultReference.isSearchResult(sortField)) {
        searchResultSortsList.add(new RecordSearchResultReference(sortField));
      } else if (searchResultSortsList.isEmpty()) {
        preliminarySortInfosList.add(sortInfo);
      }
    }

    this.preliminarySortInfos = preliminarySortInfosList;
    this.searchResultSorts = searchResultSortsList;
  }

  public List<RecordSearchResultReference> getSearchResultSorts() {
    return searchResultSorts;
  }

  public List<SortInfo> getPreliminarySortInfos() {
    return preliminarySortInfos;
  }
}
