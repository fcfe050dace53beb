/*
 * Builds table references and names for synced record data. Live and shadow tables sit in the
 * records namespace, the lock and constants tables in the metadata namespace, and the
 * pks-requiring-sync and intermediate filter tables in the temp namespace. Each per-record-type
 * name joins two parts with an underscore and lowercases the result.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.api.TableRef;

public final class AdsSyncTableRefs {

  private static final String LIVE_TABLE_SUFFIX = "live";
  private static final String SHADOW_TABLE_SUFFIX = "shadow";
  private static final String SYNC_LOCK_TABLE_NAME = "sync-lock";
  private static final String CONSTANTS_TABLE_NAME = "constant";
  /**
   * Unlike the other per-type parts, this one comes before the uuid, giving
   * pks-requiring-sync_<uuid>.
   */
  private static final String PKS_REQUIRING_SYNC_TABLE_PREFIX = "pks-requiring-sync";
  private static final String INTERMEDIATE_SYNC_FILTER_TABLE_SUFFIX = "intermediate-sync-filter";

  private AdsSyncTableRefs() {
    // Prevent instantiation
  }

  public enum Namespace {
    RECORDS_NAMESPACE("df_records"), METADATA_NAMESPACE("df_metadata"), TEMP_NAMESPACE("df_temp");

    private final String value;

    Namespace(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public static TableRef getLiveTableRefForRecordType(String recordTypeUuid) {
    return TableRef.of(Namespace.RECORDS_NAMESPACE.getValue(), format(recordTypeUuid, LIVE_TABLE_SUFFIX));
  }

  public static TableRef getShadowTableRefForRecordType(String recordTypeUuid) {
    return TableRef.of(Namespace.RECORDS_NAMESPACE.getValue(), format(recordTypeUuid, SHADOW_TABLE_SUFFIX));
  }

  public static TableRef getPrimaryKeysRequiringSyncTableRefForRecordType(String recordTypeUuid) {
    return TableRef.of(Namespace.TEMP_NAMESPACE.getValue(), format(PKS_REQUIRING_SYNC_TABLE_PREFIX, recordTypeUuid));
  }

  public static TableRef getSyncLockTableRef() {
    return TableRef.of(Namespace.METADATA_NAMESPACE.getValue(), SYNC_LOCK_TABLE_NAME);
  }

  public static TableRef getConstantsTableRef() {
    return TableRef.of(Namespace.METADATA_NAMESPACE.getValue(), CONSTANTS_TABLE_NAME);
  }

  public static String getLiveRecordTypeTableName(String recordTypeUuid) {
    return format(recordTypeUuid, LIVE_TABLE_SUFFIX);
  }

  public static TableRef getIntermediateSyncFilterTableFor(String recordTypeUuid)  {
    return TableRef.of(Namespace.TEMP_NAMESPACE.getValue(), format(recordTypeUuid, INTERMEDIATE_SYNC_FILTER_TABLE_SUFFIX));
  }
  /**
   * Inverts the live table name by removing every "_live" occurrence, so "abc_live" gives "abc";
   * the uuid comes back lowercased, because format lowercased it.
   */
  public static String getRecordTypeUuid(String livesTableName) {
      return livesTableName.replace("_" + LIVE_TABLE_SUFFIX, "");
  }

  /**
   * Lowercases the whole name, so uuid "AB" with suffix "live" becomes "ab_live".
   */
  private static String format(String prefix, String suffix) {
    return String.format("%s_%s", prefix, suffix).toLowerCase();
  }
}
