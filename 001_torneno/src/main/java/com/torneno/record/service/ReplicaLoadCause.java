package com.torneno.record.service;

/**
 * Cause of a data sync. Each cause has a byte code used for lookup and says whether the sync
 * recreates the replica schema.
 */
public enum ReplicaLoadCause {
  /**
   * Used when a data sync is prompted by a schedule.
   */
  SCHEDULED("SCHEDULED", (byte) 1, true),

  /**
   * Used when a data sync is prompted by importing a package.
   */
  IMPORT("IMPORT", (byte) 2, true),

  /**
   * Used when a data sync is prompted by saving the configuration in the designer.
   */
  DESIGNER_SAVE("DESIGNER_SAVE", (byte) 3, true),

  /**
   * Used when a user manually requests an immediate sync.
   */
  MANUAL_REQUEST("MANUAL_REQUEST", (byte) 4, true),

  /**
   * Used when changes are made directly to the source.
   */
  SOURCE_WRITE("SOURCE_WRITE", (byte) 5, false),

  /**
   * Used when an import must run its sync as part of the import, so that a
   * failed sync fails the import.
   */
  IMPORT_FORCED_SYNC("IMPORT_FORCED_SYNC", (byte) 6, true),

  /**
   * Used for a manual immediate sync that does not recreate the schema.
   */
  MANUAL_IMMEDIATE_SYNC("MANUAL_IMMEDIATE_SYNC", (byte) 7, false),

  /**
   * Used for the full sync scheduled to recover the synced data after a failed sync.
   */
  RECOVERY_SYNC("RECOVERY_SYNC", (byte) 8, true),

  /**
   * Used when an incremental sync is prompted by its schedule.
   */
  SCHEDULED_INCREMENTAL("SCHEDULED_INCREMENTAL", (byte) 9, false);

  private final String causeText;
  /**
   * Codes must stay unique, because getCauseByCode returns the first constant with a matching
   * code.
   */
  private final byte code;
  private final boolean recreatesSchema;

  private ReplicaLoadCause(String causeText, byte code, boolean recreatesSchema) {
    this.causeText = causeText;
    this.code = code;
    this.recreatesSchema = recreatesSchema;
  }

  public String getCauseText() {
    return causeText;
  }

  public Byte getCode() {
    return code;
  }

  public boolean doesRecreateSchema() {
    return recreatesSchema;
  }

  /**
   * Returns null both for a null code and for a code that no constant has.
   */
  public static ReplicaLoadCause getCauseByCode(Byte code) {
    if (code == null) {
      return null;
    }

    for (ReplicaLoadCause cause : ReplicaLoadCause.values()) {
      if (cause.getCode().equals(code)) {
        return cause;
      }
    }
    return null;
  }

  /** True for a sync that loads only the rows changed since the last successful sync. */
  public boolean isIncremental() {
    return this == SCHEDULED_INCREMENTAL;
  }

  /**
   * True for both import causes, including the forced sync variant.
   */
  public boolean isAnyTypeOfImport() {
    return this == ReplicaLoadCause.IMPORT || this == ReplicaLoadCause.IMPORT_FORCED_SYNC;
  }
}
