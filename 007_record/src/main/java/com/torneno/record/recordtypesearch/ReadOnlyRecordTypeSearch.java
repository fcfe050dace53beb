/*
 * Read-only view of a record type's search settings: the property sources for search fields and
 * for the placeholder, the placeholder text, and the field configs as an immutable list.
 */
package com.torneno.record.recordtypesearch;

import com.torneno.record.domain.RecordTypePropertySource;
import com.torneno.type.ExpressionState;
import com.google.common.collect.ImmutableList;

public interface ReadOnlyRecordTypeSearch extends ExpressionState {
  Long getId();
  RecordTypePropertySource getSearchFieldsSrc();
  RecordTypePropertySource getPlaceholderSrc();
  String getPlaceholder();
  ImmutableList<ReadOnlyRecordTypeSearchField> getRecordTypeSearchFieldCfgsReadOnly();
}
