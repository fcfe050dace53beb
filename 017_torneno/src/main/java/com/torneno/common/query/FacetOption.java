/*
 * One choice within a facet: its identifier, name, the filters it applies, whether it is applied
 * now, and how many items it matches.
 */
package com.torneno.common.query;

import java.util.List;

/**
 * One choice of a {@link Facet}: its filters, whether it is applied, and how many items it matches.
 */
public interface FacetOption<T> {
  String getId();

  String getName();

  List<Filter<T>> getFilters();

  boolean isApplied();

  /** The number of items the option matches; -1 when not counted. */
  int getDataCount();
}
