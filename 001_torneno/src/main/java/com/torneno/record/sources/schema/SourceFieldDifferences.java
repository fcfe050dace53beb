package com.torneno.record.sources.schema;

import java.util.Collections;
import java.util.List;

/**
 * Result of comparing a record source with its datasource schema. Each list keeps a reference to
 * the caller's list.
 */
public final class SourceFieldDifferences {

  /** Each structure captures the differences between the source field information of the record source and the source fields information of
   * the datasource those record fields correspond to. Only record fields that are mapped to datasource fields that have differences are
   * returned. */
  private final List<SourceFieldMismatch> sourceFieldMismatches;

  /** Fields from the datasource that have not been mapped by any record field. */
  private final List<SourceField> unmappedSourceFields;

  /** Source schema changes that affect source filters. */
  private final List<SourceFilterMismatch> sourceFilterMismatches;

  public SourceFieldDifferences(
      final List<SourceFieldMismatch> sourceFieldMismatches,
      final List<? extends SourceField> unmappedSourceFields,
      final List<SourceFilterMismatch> sourceFilterMismatches) {
    // These are read-only views of the caller's lists, so later changes by the caller still show
    // through. Passing a null list fails here.
    this.unmappedSourceFields = Collections.unmodifiableList(unmappedSourceFields);
    this.sourceFieldMismatches = Collections.unmodifiableList(sourceFieldMismatches);
    this.sourceFilterMismatches = sourceFilterMismatches;
  }

  public List<SourceFieldMismatch> getSourceFieldMismatches() {
    return sourceFieldMismatches;
  }

  public List<SourceField> getUnmappedSourceFields() {
    return unmappedSourceFields;
  }

  public List<SourceFilterMismatch> getSourceFilterMismatches() {
    return sourceFilterMismatches;
  }
}
