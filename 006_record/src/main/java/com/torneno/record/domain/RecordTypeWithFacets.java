/*
 * Defines a view of a record type with settable facets, the visible subset of those facets, and
 * field configs sorted by a comparator the caller supplies.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Facet;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Comparator;
import java.util.List;

public interface RecordTypeWithFacets extends RecordTypeWithDefaultFilters {
  public void setFacets(List<Facet<TypedValue>> facets);
  public List<Facet<TypedValue>> getFacets();
  public List<Facet<TypedValue>> getVisibleFacets();
  public List<FieldCfg> getFieldCfgsOrdered(Comparator<FieldCfg> comparator);
}
