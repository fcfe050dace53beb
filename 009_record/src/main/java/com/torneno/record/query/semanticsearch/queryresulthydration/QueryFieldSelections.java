/*
 * Splits a query's field selection strings into search result references and all other selections,
 * and appends the base record type id field to the other selections whenever at least one search
 * result reference is present. Both lists are built once in the constructor and exposed through
 * the getters.
 */
package com.torneno.record.query.semanticsearch.queryresulthydration;

import com.torneno.expr.lor.records.RecordSearchResultReference;

import java.util.ArrayList;
import java.util.List;

public class QueryFieldSelections {
  private final List<RecordSearchResultReference> searchResultSelections;
  private final List<String> nonSearchResultSelections;

  /**
   * A null selections array gives two empty lists and no id field, and a null id field uuid is
   * skipped. The id field is appended even if it is already among the selections, so it can appear
   * twice.
   */
  public QueryFieldSelections(String[] queryFieldSelections, String baseRecordTypeIdFieldUuid) {
    List<RecordSearchResultReference> searchResultSelectionsList = new ArrayList<>();
    List<String> nonSearchResultSelectionsList = new ArrayList<>();
    if (queryFieldSelections != null) {
      for (String selection : queryFieldSelections) {
        if (RecordSearchResultReference.isSearchResult(selection)) {
          searchResultSelectionsList.add(new RecordSearchResultReference(selection));
        } else {
          nonSearchResultSelectionsList.add(selection);
        }
      }
    }

    // When there are search result selections, the base record type id field is also selected
    // so that search results can be matched to the returned records
    if (!searchResultSelectionsList.isEmpty() && baseRecordTypeIdFieldUuid != null) {
      nonSearchResultSelectionsList.add(baseRecordTypeIdFieldUuid);
    }
    this.searchResultSelections = searchResultSelectionsList;
    this.nonSearchResultSelections = nonSearchResultSelectionsList;
  }

  /**
   * The getters return the ArrayLists themselves, so a caller that changes a returned list changes
   * this object's state.
   */
  public List<RecordSearchResultReference> getSearchResultSelections() {
    return searchResultSelections;
  }

  public List<String> getNonSearchResultSelections() {
    return nonSearchResultSelections;
  }
}
