/*
 * Describes a named group of options a user picks from to narrow a list of records. It covers
 * whether the options exclude one another, and how many options were left out of the list.
 */
package com.torneno.common.query;

import java.util.List;

/**
 * A set of options by which a user narrows a list of records.
 */
public interface Facet<T> {
  String getName();

  boolean isVisible();

  List<FacetOption<T>> getOptions();

  /** The name of the option applied by default; null when none is. */
  String getDefaultOption();

  /** Whether at most one option may be applied at a time. */
  boolean isExclusiveOptions();

  /** How many options are left out of {@link #getOptions()}; 0 when the list is complete. */
  int getNumOmittedOptions();

  /**
   * This gives how many items the left-out options match.
   */
  int getOmittedOptionsDataCount();

  /** Marks applied the options whose filters all stand in the criteria, and the others not. */
  void setAppliedOptions(Criteria criteria);
}
