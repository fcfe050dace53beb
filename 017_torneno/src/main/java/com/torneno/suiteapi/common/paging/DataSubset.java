/*
 * Holds one page of results. The data and identifiers are parallel lists, stored with the start
 * index, batch size and sort the page was asked with, and with the total count across all pages.
 * The second constructor copies those three paging values from a PagingInfo. The object is
 * immutable in its fields, but it shares the lists it is given.
 */
package com.torneno.suiteapi.common.paging;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import com.torneno.core.expr.portable.Type;

/**
 * One page of results: its data and the identifiers of its items, with the paging that produced
 * it and the total count of items.
 *
 * @param <T> the type of the data
 * @param <I> the type of the identifiers
 */
public class DataSubset<T, I> implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * The qualified name of this type within the expression engine's Type namespace.
   */
  public static final QName QNAME = new QName(Type.NAMESPACE, "DataSubset");

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;
  private final int totalCount;
  private final List<T> data;
  private final List<I> identifiers;

  public DataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<T> data, List<I> identifiers) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort;
    this.totalCount = totalCount;
    // The lists are kept as given, not copied, so the page shares them with whoever built it.
    this.data = data;
    this.identifiers = identifiers;
  }

  public DataSubset(PagingInfo pagingInfo, int totalCount, List<T> data, List<I> identifiers) {
    // Takes the start index, batch size and sort out of pagingInfo. A null pagingInfo throws
    // NullPointerException.
    this(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(), totalCount, data, identifiers);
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

  public int getTotalCount() {
    return totalCount;
  }

  public List<T> getData() {
    return data;
  }

  public List<I> getIdentifiers() {
    return identifiers;
  }
}
