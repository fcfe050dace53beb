/*
 * Mutable search settings that add setters plus a field-config list typed by the caller. Because T
 * is inferred at each call site, the signature itself checks nothing about the element type.
 */
package com.torneno.record.recordtypesearch;

import com.torneno.record.domain.RecordTypePropertySource;

import java.util.List;

public interface RecordTypeSearch extends ReadOnlyRecordTypeSearch {
  void setId(Long id);
  void setSearchFieldsSrc(RecordTypePropertySource searchFieldsSrc);
  void setPlaceholderSrc(RecordTypePropertySource placeholderSrc);
  void setPlaceholder(String placeholder);

  <T extends RecordTypeSearchField> List<T> getRecordTypeSearchFieldCfgs();
}
