package com.torneno.record.sources;

/**
 * A field of a record source, as held by its modifiable record type.
 */
public interface RecordSourceField extends ReadOnlyRecordSourceField {
}
