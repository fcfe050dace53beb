/*
 * Common base for all source readers, with an overridable source name.
 */
package com.torneno.record.data.query;

public interface SourceDataReader {
    default String getSourceName() {
        return "";
    }
}
