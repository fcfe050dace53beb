package com.torneno.record.data.recordloaders;

/**
 * Tests if a given record type's synced data is considered valid.
 * For example, if a synced shadow table previously existed, but is currently dropped and unusable, this should return false.
 */
public interface SyncedDataValidityChecker {

  /**
   * Single-UUID form. SyncedDataValidityHelper adds the batch findValid and findInvalid.
   */
  boolean isValid(String recordTypeUuid);
}
