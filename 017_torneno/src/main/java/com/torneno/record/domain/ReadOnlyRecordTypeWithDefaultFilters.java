/*
 * Read-only view of a record type's uuid and its predefined filters on typed values.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Filter;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

/**
 * The read-only view of a record type with its predefined (default) filters.
 */
public interface ReadOnlyRecordTypeWithDefaultFilters {
  String getUuid();

  List<Filter<TypedValue>> getPredefinedFilters();
}
