/*
 * Holds one page of results as an Object array, plus the total number of items available across
 * all pages.
 */
package com.torneno.suiteapi.common;

import java.io.Serializable;

/** One page of a service's results: the items (an array of the result type) and how many there are in all. */
public class ResultPage implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Object[] results;
  private final long availableItems;

  public ResultPage(Object[] results, long availableItems) {
    // The array is stored as given, not copied, so changes made through it by the caller or a
    // reader show through.
    this.results = results;
    this.availableItems = availableItems;
  }

  public Object[] getResults() {
    return results;
  }

  public long getAvailableItems() {
    return availableItems;
  }
}
