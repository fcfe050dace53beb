/*
 * Immutable, serializable list of breadcrumb segments, with value equality and a printed form that
 * joins the segments with " > ".
 */
package com.torneno.ix.binding;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The path to a place inside a design object, as the segments shown to the designer ("Rule > Filter 2"). */
public final class BreadcrumbText implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String SEPARATOR = " > ";
  private final List<String> segments;

  public BreadcrumbText(List<String> segments) {
    // The list is copied first, so later changes to the caller's list do not reach this object; a
    // null list throws.
    this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
  }

  public List<String> getSegments() {
    return segments;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof BreadcrumbText && segments.equals(((BreadcrumbText) o).segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  @Override
  public String toString() {
    // ["Rule", "Filter 2"] prints "Rule > Filter 2"; an empty list prints an empty string.
    return String.join(SEPARATOR, segments);
  }
}
