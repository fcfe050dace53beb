/*
 * Describes which slice of results to fetch: a start index, a batch size with -1 meaning all, and
 * the sort keys. Every constructor ends in the List form, which copies the sort into an
 * unmodifiable list. That makes instances immutable and keeps equals and hashCode stable.
 * toZeroBased and toOneBased shift only the start index, for moving between APIs that count from 0
 * and from 1.
 */
package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Which page of results to return: a start index, a batch size (-1 for all) and the sort.
 */
public class PagingInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    // The empty list still goes through the copying constructor below.
    this(startIndex, batchSize, Collections.emptyList());
  }

  public PagingInfo(int startIndex, int batchSize, SortInfo... sort) {
    this(startIndex, batchSize, Arrays.asList(sort));
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    // A null sort becomes an empty list. Otherwise the copy means later changes to the caller's
    // list do not affect this paging.
    this.sort = sort == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sort));
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  /** The same page with a start index counted from 0 instead of 1. */
  public PagingInfo toZeroBased() {
    // Subtracts one but never goes below 0: a start of 1 gives 0, and a start of 0 also gives 0.
    return new PagingInfo(Math.max(0, startIndex - 1), batchSize, sort);
  }

  /** The same page with a start index counted from 1 instead of 0. */
  public PagingInfo toOneBased() {
    // Has no bound. A start of 0 becomes 1, so toZeroBased followed by toOneBased turns a start of
    // 0 into 1.
    return new PagingInfo(startIndex + 1, batchSize, sort);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PagingInfo)) {
      return false;
    }
    PagingInfo other = (PagingInfo) o;
    // The sort lists are equal only if they hold the same keys in the same order.
    return startIndex == other.startIndex && batchSize == other.batchSize && sort.equals(other.sort);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startIndex, batchSize, sort);
  }

  @Override
  public String toString() {
    return "PagingInfo[start=" + startIndex + ", batch=" + batchSize + ", sort=" + sort + "]";
  }
}
