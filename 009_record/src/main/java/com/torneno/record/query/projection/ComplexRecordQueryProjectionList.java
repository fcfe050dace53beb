/*
 * Pairs a projection list with a separately supplied count and compares the two together.
 */
package com.torneno.record.query.projection;

import com.torneno.record.query.ComplexRecordProjection;

import java.util.List;
import java.util.Objects;

public class ComplexRecordQueryProjectionList {
  private final List<ComplexRecordProjection> projections;
  /**
   * The count is stored as given; it is not derived from or checked against the list's size here.
   */
  private final int projectionsCount;

  public ComplexRecordQueryProjectionList(List<ComplexRecordProjection> projections, int projectionsCount) {
    this.projections = projections;
    this.projectionsCount = projectionsCount;
  }

  public List<ComplexRecordProjection> getProjections() {
    return projections;
  }

  public int getProjectionsCount() {
    return projectionsCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    ComplexRecordQueryProjectionList that = (ComplexRecordQueryProjectionList) o;
    // Both the count and the element-wise equality of the lists must match.
    return projectionsCount == that.projectionsCount && Objects.equals(projections, that.projections);
  }

  @Override
  public int hashCode() {
    return Objects.hash(projections, projectionsCount);
  }
}
