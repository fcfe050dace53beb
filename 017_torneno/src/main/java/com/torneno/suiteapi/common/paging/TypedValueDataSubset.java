/*
 * Fixes both type parameters of DataSubset to TypedValue and adds an empty-page constructor.
 */
package com.torneno.suiteapi.common.paging;

import java.util.ArrayList;
import java.util.List;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A {@link DataSubset} of typed values, identified by typed values.
 */
public class TypedValueDataSubset extends DataSubset<TypedValue, TypedValue> {
  private static final long serialVersionUID = 1L;

  /** An empty page. */
  public TypedValueDataSubset() {
    // Start 0, batch 0, total 0, with three new mutable empty lists on each call.
    this(0, 0, new ArrayList<>(), 0, new ArrayList<>(), new ArrayList<>());
  }

  public TypedValueDataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<TypedValue> data,
      List<TypedValue> identifiers) {
    super(startIndex, batchSize, sort, totalCount, data, identifiers);
  }

  public TypedValueDataSubset(PagingInfo pagingInfo, int totalCount, List<TypedValue> data, List<TypedValue> identifiers) {
    super(pagingInfo, totalCount, data, identifiers);
  }
}
