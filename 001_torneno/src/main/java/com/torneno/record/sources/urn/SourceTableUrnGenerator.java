/*
 * Builds a source-table URN from a source type, identifier and table.
 */
package com.torneno.record.sources.urn;

import com.torneno.record.sources.RecordSourceType;

public interface SourceTableUrnGenerator {
  SourceTableUrn generate(RecordSourceType recordSourceType, String uuid, String tableName);
}
