/*
 * Turns a record source, or a source type plus a URN string, into a source-table URN.
 */
package com.torneno.record.sources.urn;

import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;

public interface SourceTableUrnParser {
  SourceTableUrn parse(ReadOnlyRecordSource recordSource);

  SourceTableUrn parse(RecordSourceType recordSourceType, String sourceUrn);
}
