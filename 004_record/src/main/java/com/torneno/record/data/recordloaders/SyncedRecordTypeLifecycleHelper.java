package com.torneno.record.data.recordloaders;

import com.appian.data.client.api.write.TxData;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.List;

/**
 * Provides methods to handle creation, deletion, and updating the shadow tables for a given
 * {@link SupportsReadOnlyReplicatedRecordType}.
 */
public interface SyncedRecordTypeLifecycleHelper {

  /**
   * This is an interface field, so it is implicitly public static final. Being a compile-time
   * constant, it is inlined into every class that reads it, and changing it means recompiling
   * those readers. The unit is minutes, so 30 equals 1,800,000 ms wherever a millisecond limit is
   * needed.
   */
  int SYNC_TIME_LIMIT_BUFFER_MINUTES = 30;
  /**
   * Create a TxData to perform a CTAS to create a new shadow table for a record type using the existing shadow table
   *
   * @param recordTypeUuid          The UUID of the record type whose shadow table we wish to create
   * @param readOnlyFields          The read only record source fields being written to
   * @param refTableName            The name of the ads table to be used as reference
   * @return TxData to perform the OneWay
   */
  TxData makeCreateShadowTxData(String recordTypeUuid, List<ReadOnlyRecordSourceField> readOnlyFields, String refTableName);

  /**
   * Insert all the primary key values requiring a sync into the pks requiring sync table for a recordTypeUuid
   *
   * @param  recordTypeUuid     The UUID of the record type
   */
  void createPrimaryKeysRequiringSync(String recordTypeUuid, ReadOnlyRecordSourceField primaryKeyRecordSourceField);

  /**
   * Create Intermediate Sync Filter table with the filter pks to sync
   *
   * @param  recordTypeUuid     The UUID of the record type
   * @param readOnlyFields         The read only record source field whose type is int/string
   * @return TxData to perform the OneWay
   */
  TxData createIntermediateSyncFilterTable(String recordTypeUuid, List<ReadOnlyRecordSourceField> readOnlyFields);

  /**
   * Make the TxData to performs an update for the bulk_sync_table to swap the live and shadow table.
   *
   * @param recordType The record type to update the live and shadow table for
   * @return TxData to a perform update
   */
  TxData makeUpdateForSwitchShadowToLive(SupportsReadOnlyReplicatedRecordType recordType);

  /**
   * Drops the live table for a given record type
   *
   * @param  recordTypeUuid     The UUID of the record type whose live table we wish to drop
   */
  void dropLiveTable(String recordTypeUuid);

  /**
   * Drops the Intermediate Sync Filter table for a given record type
   *
   * @param  recordTypeUuid     The UUID of the record type whose intermediate sync filter table we wish to drop
   */
  void dropIntermediateSyncFilterTable(String recordTypeUuid);

}
