/*
 * Immutable snapshot of a record type's sync lock phase and phase uuid.
 */
package com.torneno.record.data.recordloaders;

public record SyncLockRow(String phaseUuid, String recordTypeUuid, SyncLockPhase syncLockPhase) {}
