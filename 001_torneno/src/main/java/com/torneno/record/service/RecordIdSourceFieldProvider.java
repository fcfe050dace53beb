/*
 * Declares one lookup that returns a source field for a given replicated record type.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

public interface RecordIdSourceFieldProvider {
  ReadOnlyRecordSourceField getIdSourceField(SupportsReadOnlyReplicatedRecordType recordType);
}
