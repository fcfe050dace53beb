/*
 * Looks up the ids of the record types that use a given source uuid.
 */
package com.torneno.record.service;

import java.util.Set;

public interface SourceUuidToRecordTypeIdLookup {

  Set<Long> getRecordTypeIdsBySourceUuid(String sourceUuid);
}
