package com.torneno.record.query;

import com.torneno.common.query.Filter;

import java.util.List;

/**
 * A utility that provides a common interface to calculate a common relationship
 * path between query field references regardless of the type of the filter.
 */
public interface CommonRelationshipPathCalculator {
  /**
   * Returns the relationship path shared by all the given filters, as an ordered list.
   */
  List<String> getLongestCommonRelationshipPath(List<Filter> filters);
}
