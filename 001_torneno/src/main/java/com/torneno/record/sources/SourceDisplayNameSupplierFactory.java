/*
 * Contract for picking the display-name supplier that matches a record source type.
 */
package com.torneno.record.sources;

public interface SourceDisplayNameSupplierFactory {
    SourceDisplayNameSupplier get(RecordSourceType recordSourceType);
}
