package com.torneno.record.sources.schema;

/**
 * Kinds of schema drift between a record source and its datasource. Source filter mismatches are
 * only ever built as MISSING or INCOMPATIBLE_TYPE.
 */
public enum SchemaMismatchType {
  /** Applicable to both {@link SourceFieldMismatch} and {@link SourceFilterMismatch}:
   * This type of mismatch required field is missing from either the record source or source filter. */
  MISSING,
  /** Applicable to both {@link SourceFieldMismatch} and {@link SourceFilterMismatch}:
   * This type of mismatch is when the field is present, but it's underlying type has changed. */
  INCOMPATIBLE_TYPE,
  /** Applicable to SourceFieldMismatch:
   * This type of mismatch means that the source is valid but we have rematched the unique column. */
  RECORD_ID,
  /** Applicable to SourceFieldMismatch:
   * This type of mismatch means that the source is missing the uniqueness constraint on a field. */
  UNIQUENESS
}
