package com.torneno.record.sources;

import java.util.List;

/**
 * A record type's source configuration with its modifiable fields.
 */
public interface RecordSource extends ReadOnlyRecordSource {
  /** The source fields (not the custom fields), in order. */
  List<? extends RecordSourceField> getSourceFields();
}
