package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;

/**
 * Represents information about a failed batch write operation that spanned a range
 * of the written data.
 */
public class FailedBatch {
  /**
   * Set only by the package-private constructor. Nothing changes these fields afterward.
   */
  private int startIndex;
  private int endIndex;
  private AdsException error;

  FailedBatch(final int startIndex, final int endIndex, final AdsException error) {
    this.startIndex = startIndex;
    this.endIndex = endIndex;
    this.error = error;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getEndIndex() {
    return endIndex;
  }

  public AdsException getError() {
    return error;
  }
}
