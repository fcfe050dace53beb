/*
 * Immutable holder of the three row counts from a source load: total source rows, rows read and
 * rows written.
 */
package com.torneno.record.data.sourceloaders;

public class SourceLoadResult {

  private final int totalSourceRows;
  private final int sourceRowsRead;
  private final int sourceRowsWritten;

  /**
   * Each Integer argument is unboxed into an int field, so passing null throws
   * NullPointerException here.
   */
  public SourceLoadResult(Integer totalSourceRows, Integer sourceRowsRead, Integer sourceRowsWritten) {
    this.totalSourceRows = totalSourceRows;
    this.sourceRowsRead = sourceRowsRead;
    this.sourceRowsWritten = sourceRowsWritten;
  }

  public int getTotalSourceRows() {
    return totalSourceRows;
  }

  public int getSourceRowsRead() {
    return sourceRowsRead;
  }

  public int getSourceRowsWritten() {
    return sourceRowsWritten;
  }
}
