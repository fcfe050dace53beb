/*
 * Single-method functional contract reporting whether a record type's security has changed.
 */
package com.torneno.record.recordlevelsecurity.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

@FunctionalInterface
public interface RecordLevelSecurityHasChangedCalculator {
    boolean hasSecurityChanged(SupportsReadOnlyReplicatedRecordType recordType);
}
