package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Information about an update to a record type.
 * The update may be a regular update, an update made during a migration, or an update made during an import.
 */
public final class RecordTypeUpdateInfo {

  private final SupportsReadOnlyReplicatedRecordType existingRecordType;
  private final SupportsReadOnlyReplicatedRecordType updatedRecordType;
  private final boolean isMigration;
  private final boolean isImport;

  /**
   * Regular or migration update; isImport is always false here.
   */
  public static RecordTypeUpdateInfo createForUpdate(
      SupportsReadOnlyReplicatedRecordType existingRecordType,
      SupportsReadOnlyReplicatedRecordType updatedRecordType,
      boolean isMigration
  ) {
    return new RecordTypeUpdateInfo(existingRecordType, updatedRecordType, isMigration, false);
  }

  /**
   * Import update; isMigration is always false, so the two flags are never both true.
   */
  public static RecordTypeUpdateInfo createForImport(
      SupportsReadOnlyReplicatedRecordType existingRecordType,
      SupportsReadOnlyReplicatedRecordType updatedRecordType
  ) {
    return new RecordTypeUpdateInfo(existingRecordType, updatedRecordType, false, true);
  }

  /**
   * Private so the two factories are the only way to build one, which keeps the migration and
   * import flags exclusive. Neither record type is checked for null.
   */
  private RecordTypeUpdateInfo(
      SupportsReadOnlyReplicatedRecordType existingRecordType,
      SupportsReadOnlyReplicatedRecordType updatedRecordType,
      boolean isMigration,
      boolean isImport
  ) {
    this.existingRecordType = existingRecordType;
    this.updatedRecordType = updatedRecordType;
    this.isMigration = isMigration;
    this.isImport = isImport;
  }

  /** The record type prior to the update. */
  public SupportsReadOnlyReplicatedRecordType getExistingRecordType() {
    return existingRecordType;
  }

  /** The record type after the update. */
  public SupportsReadOnlyReplicatedRecordType getUpdatedRecordType() {
    return updatedRecordType;
  }

  /** True if this update was made during a migration. */
  public boolean isMigration() {
    return isMigration;
  }

  /** True if this update was made during an import. */
  public boolean isImport() {
    return isImport;
  }
}
