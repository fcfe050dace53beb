/*
 * One page of list view items keyed by typed record ids, which also carries the errors of the
 * items that failed.
 */
package com.torneno.type.system;

import com.torneno.exceptions.AppianError;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.TypedValue;
import java.util.Collections;
import java.util.List;

/** A page of list view items keyed by typed record ids, with the errors of items that failed. */
public class TypedValueListViewDataSubset extends DataSubset<ListViewItem, TypedValue> {
  private static final long serialVersionUID = 1L;

  private final List<AppianError> errors;

  public TypedValueListViewDataSubset(PagingInfo pagingInfo, int totalCount, List<ListViewItem> data,
      List<TypedValue> identifiers, List<AppianError> errors) {
    super(pagingInfo, totalCount, data, identifiers);
    // A null error list becomes an empty immutable list, so getErrors never returns null; a list
    // that is passed in is kept as is, not copied.
    this.errors = errors == null ? Collections.emptyList() : errors;
  }

  public List<AppianError> getErrors() {
    return errors;
  }
}
