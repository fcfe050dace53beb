/*
 * Ties a source filter to a schema change that affects it, with the kind of change.
 */
package com.torneno.record.sources.schema;

import com.torneno.common.query.Filter;

import java.util.Optional;

public final class SourceFilterMismatch {
  private final Filter<?> filter;
  private final SourceField sourceField;
  private final SchemaMismatchType mismatchType;

  /**
   * Private, so objects come only from missing or incompatibleType.
   */
  private SourceFilterMismatch(Filter<?> filter, SourceField sourceField, SchemaMismatchType mismatchType) {
    this.filter = filter;
    this.sourceField = sourceField;
    this.mismatchType = mismatchType;
  }

  public static SourceFilterMismatch missing(final Filter<?> filter) {
    // No field exists for a missing field, so the field stays null.
    return new SourceFilterMismatch(filter, null, SchemaMismatchType.MISSING);
  }

  public static SourceFilterMismatch incompatibleType(final Filter<?> filter, final SourceField sourceField) {
    return new SourceFilterMismatch(filter, sourceField, SchemaMismatchType.INCOMPATIBLE_TYPE);
  }

  public Filter<?> getFilter() {
    return filter;
  }

  /**
   * Empty for MISSING results, because missing stores a null field.
   */
  public Optional<SourceField> getSourceField() {
    return Optional.ofNullable(sourceField);
  }

  public SchemaMismatchType getMismatchType() {
    return mismatchType;
  }
}
