/*
 * Combines criteria into one list while leaving out the nulls.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that combine criteria.
 */
public class CriteriaService {

  /** The existing criteria followed by the added ones, leaving out the nulls. */
  public List<Criteria> mergeNonNullCriteria(Criteria existing, Criteria... added) {
    // For example, existing a with added (null, b) gives [a, b]. A null existing value with no
    // added values gives an empty list, never null.
    List<Criteria> merged = new ArrayList<>();
    if (existing != null) {
      merged.add(existing);
    }
    if (added != null) {
      for (Criteria c : added) {
        if (c != null) {
          merged.add(c);
        }
      }
    }
    return merged;
  }
}
