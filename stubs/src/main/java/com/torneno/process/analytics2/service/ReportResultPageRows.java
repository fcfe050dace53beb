// Stand-in for the host process report engine's result page: the page's rows and how many rows the
// report has in all.
package com.torneno.process.analytics2.service;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.suiteapi.type.TypedValue;

/**
 * Stand-in for the host process report engine's result page: the page's rows and how many rows
 * the report has in all.
 */
public class ReportResultPageRows implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Row[] results;
  private final long availableItems;

  public ReportResultPageRows(Row[] results, long availableItems) {
    this.results = results;
    this.availableItems = availableItems;
  }

  public Object[] getResults() {
    return results;
  }

  public long getAvailableItems() {
    return availableItems;
  }

  /** One result row: its "id" and each column's value under the column's string id. */
  public static class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, TypedValue> data;

    public Row(Map<String, TypedValue> data) {
      this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, TypedValue> getData() {
      return data;
    }
  }
}
