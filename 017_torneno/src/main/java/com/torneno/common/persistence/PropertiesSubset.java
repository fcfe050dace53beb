/*
 * One page of query results, where each row maps property names, or aliases, to values. The object
 * also holds the page's start index, batch size and the total number of matching rows. The fields
 * are fixed at construction, and the lists are exposed only as read-only views.
 */
package com.torneno.common.persistence;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One page of rows, each the values of the requested properties by property name (or alias),
 * with the total number of rows that matched.
 */
public class PropertiesSubset implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * This is the position of the page's first row among all matches.
   */
  private final int startIndex;
  private final int batchSize;
  /**
   * This is a long, since the number of matches can be larger than any one page.
   */
  private final long totalCount;
  private final List<String> propertyNames;
  private final List<Map<String, Object>> rows;

  public PropertiesSubset(int startIndex, int batchSize, long totalCount, List<String> propertyNames,
      List<Map<String, Object>> rows) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.totalCount = totalCount;
    // Collections.unmodifiableList wraps the caller's list without copying it, and throws on null.
    // Later changes made through the caller's reference still show, and the row maps themselves
    // stay mutable.
    this.propertyNames = Collections.unmodifiableList(propertyNames);
    this.rows = Collections.unmodifiableList(rows);
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public long getTotalCount() {
    return totalCount;
  }

  public List<String> getPropertyNames() {
    return propertyNames;
  }

  public List<Map<String, Object>> getRows() {
    return rows;
  }

  @Override
  public String toString() {
    // The property names are left out. The rows print through their own toString.
    return "PropertiesSubset[start=" + startIndex + ", batch=" + batchSize + ", total=" + totalCount + ", rows=" + rows + "]";
  }
}
