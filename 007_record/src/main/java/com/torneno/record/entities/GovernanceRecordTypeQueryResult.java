/*
 * Carries one page of record types together with the page's start index and a total count, and
 * compares by value. emptyResult gives a result with zero start index, zero total and an empty
 * list.
 */
package com.torneno.record.entities;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class GovernanceRecordTypeQueryResult {
  /**
   * These fields are package-private and not final, so code in this package can change them after
   * construction.
   */
  int startIndex;
  int totalCount;
  List<GovernanceRecordType> currentPageRecordTypes;

  public GovernanceRecordTypeQueryResult(
      int startIndex,
      int totalCount,
      List<GovernanceRecordType> currentPageRecordTypes
  ) {
    this.startIndex = startIndex;
    this.totalCount = totalCount;
    this.currentPageRecordTypes = currentPageRecordTypes;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<GovernanceRecordType> getCurrentPageRecordTypes() {
    return currentPageRecordTypes;
  }

  public static GovernanceRecordTypeQueryResult emptyResult() {
    return new GovernanceRecordTypeQueryResult(0, 0, Collections.emptyList());
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Using instanceof rather than getClass lets a subclass instance compare equal.
    if (!(o instanceof GovernanceRecordTypeQueryResult)) {
      return false;
    }

    GovernanceRecordTypeQueryResult queryResult = (GovernanceRecordTypeQueryResult) o;
    // Objects.equals boxes the int fields, with the same result as ==.
    return Objects.equals(startIndex, queryResult.startIndex) &&
        Objects.equals(totalCount, queryResult.totalCount) &&
        Objects.equals(currentPageRecordTypes, queryResult.currentPageRecordTypes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startIndex, totalCount, currentPageRecordTypes);
  }
}
