/*
 * Pairs a record source field with the datasource field it maps to and the kinds of mismatch found
 * between them. More kinds can be added after construction.
 */
package com.torneno.record.sources.schema;

import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.Collections;
import java.util.List;

public final class SourceFieldMismatch {
  private final ReadOnlyRecordSourceField recordSourceField;
  private final SourceField sourceField;
  private final List<SchemaMismatchType> mismatchTypes;

  public SourceFieldMismatch(final ReadOnlyRecordSourceField recordSourceField, final SourceField sourceField, final List<SchemaMismatchType> mismatchTypes) {
    this.recordSourceField = recordSourceField;
    this.sourceField = sourceField;
    this.mismatchTypes = mismatchTypes;
  }

  public ReadOnlyRecordSourceField getRecordSourceField() {
    return recordSourceField;
  }

  public SourceField getSourceField() {
    return sourceField;
  }

  public List<SchemaMismatchType> getMismatchTypes() {
    // Read-only view over the stored list, so later additions still show through it.
    return Collections.unmodifiableList(mismatchTypes);
  }

  public void addMismatchType(SchemaMismatchType mismatchType) {
    // Adds to the list given to the constructor, which must accept adds or this call throws.
    mismatchTypes.add(mismatchType);
  }
}
