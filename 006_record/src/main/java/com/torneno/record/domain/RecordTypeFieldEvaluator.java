/*
 * Test-only contract that evaluates a record type's facets and its default filters.
 */
package com.torneno.record.domain;

import com.google.common.annotations.VisibleForTesting;

/**
 * @deprecated
 *   Kept for testing only.
 */
@Deprecated
@VisibleForTesting
public interface RecordTypeFieldEvaluator<T> {

  public void evaluateFacets(RecordType rt);

  public void evaluateDefaultFilters(RecordType rt);

}
