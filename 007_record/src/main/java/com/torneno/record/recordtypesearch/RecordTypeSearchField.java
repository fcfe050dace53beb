/*
 * Mutable search field config adding setters for id, query info and order index.
 */
package com.torneno.record.recordtypesearch;

public interface RecordTypeSearchField extends ReadOnlyRecordTypeSearchField {
  void setId(Long id);
  void setQueryInfo(String queryInfo);
  void setOrderIdx(Long orderIdx);
}
