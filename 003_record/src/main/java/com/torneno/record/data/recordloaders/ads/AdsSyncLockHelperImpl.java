package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Reservation;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.query.ColumnRef;
import com.appian.data.client.api.query.Query;
import com.appian.data.client.api.write.TxData;
import com.torneno.record.data.recordloaders.SyncLockPhase;
import com.torneno.record.data.recordloaders.SyncLockRow;
import com.torneno.record.logging.AllowedLoggingString;
import com.torneno.record.logging.LoggerProvider;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class AdsSyncLockHelperImpl implements AdsSyncLockHelper {

  private static final LoggerProvider LOG = LoggerProvider.get(AdsSyncLockHelperImpl.class);

  private final DataClient dataClient;
  private final TableRef syncLockTableRef;

  public AdsSyncLockHelperImpl(DataClient dataClient) {
    this.dataClient = dataClient;
    this.syncLockTableRef = AdsSyncTableRefs.getSyncLockTableRef();
  }

  @Override
  public SyncLockRow updateBulkSyncNextPhase(SyncLockRow currentSyncLockRow, SyncLockPhase newSyncLockPhase) {
    // This makes a single attempt with no write reservation and no retry; the returned row carries
    // the newly generated phase_uuid.
    return resetSyncLock(currentSyncLockRow, newSyncLockPhase, null);
  }

  @Override
  public TxData makeUpdateForSyncLockRow(SyncLockRow row) {
    // The phase is stored as the enum ordinal, so reordering SyncLockPhase constants would change
    // what existing rows mean.
    return TxData.update(
      syncLockTableRef,
      Map.of(
          "phase_uuid", row.phaseUuid(),
          "record_type_uuid", row.recordTypeUuid(),
          "phase", row.syncLockPhase().ordinal()
      )
    );
  }

  @Override
  public TxData makeDeleteAndInsertForBulkSyncNextPhase(SyncLockRow currentSyncLockRow,
      SyncLockPhase newSyncLockPhase) {
    String newPhaseUuid = UUID.randomUUID().toString();
    return makeSyncLockDeleteAndInsert(currentSyncLockRow, newSyncLockPhase, newPhaseUuid);
  }

  /**
   * A null reservation writes without the writeReservation option, and a null phase keeps the
   * row's current phase.
   */
  public void resetSyncLockWithRetry(long maxDurationMilliseconds, String recordTypeUuid) {
    resetSyncLockWithRetry(maxDurationMilliseconds, recordTypeUuid, null, null);
  }

  public void resetSyncLockWithRetry(long maxDurationMilliseconds, String recordTypeUuid,
      Reservation reservation) {
    resetSyncLockWithRetry(maxDurationMilliseconds, recordTypeUuid, reservation, null);
  }

  @Override
  public void resetSyncLockWithRetry(long maxDurationMilliseconds, String recordTypeUuid,
      SyncLockPhase syncLockPhase) {
    resetSyncLockWithRetry(maxDurationMilliseconds, recordTypeUuid, null, syncLockPhase);
  }

  /**
   * Insert a row into sync lock for this record type.
   * The row has the record type, the phase set to {@link SyncLockPhase#IDLE_PHASE}
   * and a new, random UUID for phase_uuid.
   *
   * @param recordTypeUuid The UUID of the record type to insert
   */
  public void insertRowForRecordType(String recordTypeUuid) {
    dataClient.write(TxData.insert(syncLockTableRef, List.of(
        Map.of(
            "phase_uuid", UUID.randomUUID().toString(),
            "record_type_uuid", recordTypeUuid,
            "phase", SyncLockPhase.IDLE_PHASE.ordinal()
        )
    )));
  }

  /**
   * Delete the single row in sync lock for this record type.
   * Note ideally there should be only one, but this will delete all.
   *
   * @param recordTypeUuid The UUID of the record type to delete
   */
  public void deleteRecordTypeRow(String recordTypeUuid) {
    // This deletes by record_type_uuid, so every row for the type is removed, not just one.
    dataClient.write(TxData.delete(
        AdsSyncTableRefs.getSyncLockTableRef(),
        Map.of("record_type_uuid", recordTypeUuid)
    ));
  }

  /**
   * Get the current sync lock row for the record type.
   * Throws if the record type has no row in the sync lock table.
   * @param recordTypeUuid Record Type UUID
   */
  @Override
  public SyncLockRow getCurrentRow(String recordTypeUuid) {
    Query query = Query.target(syncLockTableRef)
        .filter(Query.Filter.eq(ColumnRef.of("record_type_uuid"), recordTypeUuid))
        .project("phase_uuid")
        .project("record_type_uuid")
        .project("phase");

    List<Map<String, Object>> queryResults = dataClient.query(query).execute();
    if(queryResults.isEmpty()) {
      throw new RuntimeException("Record type UUID was not found in sync lock table: " + recordTypeUuid);
    }

    // Only the first returned row is used; any further rows for the same type are ignored.
    Map<String, Object> currentRow = dataClient.query(query).execute().get(0);
    String phaseUuid = (String) currentRow.get("phase_uuid");
    // The cast expects an Integer because phase is written as an int ordinal.
    SyncLockPhase syncLockPhase = SyncLockPhase.getLockPhase((Integer) currentRow.get("phase"));

    LOG.nonSensitive().debug(LoggingString.READ_CURRENT_SYNC_LOCK_ROW,
        recordTypeUuid, syncLockPhase, phaseUuid);
    return new SyncLockRow(phaseUuid, recordTypeUuid, syncLockPhase);
  }

  private void resetSyncLockWithRetry(long maxDurationMilliseconds, String recordTypeUuid,
      Reservation reservation, SyncLockPhase syncLockPhase) {
    // The row is read before the first attempt and re-read before each retry, so every attempt
    // deletes by the currently stored phase_uuid.
    SyncLockRow syncLockRow = getCurrentRow(recordTypeUuid);
    AdsException lastCaughtException = null;
    RetryHelper retryHelper = new RetryHelper(maxDurationMilliseconds);
    while (retryHelper.keepRetrying()) {
      try {
        // With no phase given, the reset keeps the current phase and only replaces phase_uuid.
        resetSyncLock(syncLockRow, Optional.ofNullable(syncLockPhase)
            .orElse(syncLockRow.syncLockPhase()), reservation);

        // success
        return;
      } catch (AdsUserInputException | AdsConstraintException adsException) {
        // Keep retrying until the update succeeds or the retryHelper runs out of time to retry
        LOG.nonSensitive()
            .warn(adsException, AdsSyncHelperLoggingString.FAILURE_UPDATE_SYNC_LOCK_WITH_RETRY);
        lastCaughtException = adsException;
        retryHelper.sleep();
        syncLockRow = getCurrentRow(recordTypeUuid);
      }
    }
    // Update failed multiple times and must have exceeded the retry duration
    LOG.nonSensitive().error(AdsSyncHelperLoggingString.FAILURE_UPDATE_SYNC_LOCK, syncLockRow.phaseUuid());

    // Throw the last caught ADS exception
    throw Optional.ofNullable(lastCaughtException)
        .orElseThrow(() -> new RuntimeException("Unexpected: sync lock retry duration exceeded without ADS exception"));
  }

  /**
   * @param currentSyncLockRow - Current known data for this phase, expected to be used as data for delete Tx
   * @param newSyncLockPhase   - The new phase written into the sync lock table
   * @return the row that was inserted for the phase
   */
  private SyncLockRow resetSyncLock(SyncLockRow currentSyncLockRow,
      SyncLockPhase newSyncLockPhase, Reservation reservation) {
    // A fresh UUID is generated per call, so each retry inserts a different phase_uuid.
    String newPhaseUuid = UUID.randomUUID().toString();

    //Update table with the given parameters
    String recordTypeUuid = currentSyncLockRow.recordTypeUuid();
    // Map.of rejects null values, so a missing reservation gives an empty options map instead of a
    // null entry.
    Map<String, Object> txDataOptions = reservation == null
        ? Map.of()
        : Map.of("writeReservation", reservation);

    TxData deleteAndInsertTxData = makeSyncLockDeleteAndInsert(currentSyncLockRow, newSyncLockPhase, newPhaseUuid);
    dataClient.write(deleteAndInsertTxData, txDataOptions);
    LOG.nonSensitive().debug(AdsSyncHelperLoggingString.SYNC_LOCK_RESET, recordTypeUuid);
    return new SyncLockRow(newPhaseUuid, recordTypeUuid, newSyncLockPhase);
  }

  private TxData makeDelete(SyncLockRow currentSyncLockRow) {
    // The delete matches on phase_uuid alone, so the old phase_uuid must be exactly the stored
    // one.
    return TxData.delete(syncLockTableRef, Map.of(
        "phase_uuid", currentSyncLockRow.phaseUuid()));
  }

  private TxData makeInsert(SyncLockRow currentSyncLockRow, String newPhaseUuid, SyncLockPhase newSyncLockPhase) {
    // The record type is copied from the current row, so only phase and phase_uuid change.
    return TxData.insert(syncLockTableRef, List.of(Map.of(
        "phase_uuid", newPhaseUuid,
        "record_type_uuid", currentSyncLockRow.recordTypeUuid(),
        "phase", newSyncLockPhase.ordinal())));
  }

  private TxData makeSyncLockDeleteAndInsert(SyncLockRow currentSyncLockRow,
      SyncLockPhase newSyncLockPhase, String newPhaseUuid) {
    // Log the current and expected next sync lock data before changing it
    LOG.nonSensitive().debug(LoggingString.RESET_SYNC_LOCK_ROW,
        currentSyncLockRow.recordTypeUuid(), currentSyncLockRow.syncLockPhase(), currentSyncLockRow.phaseUuid(),
        newSyncLockPhase, newPhaseUuid);
    TxData deleteRow = makeDelete(currentSyncLockRow);
    TxData insertRow = makeInsert(currentSyncLockRow, newPhaseUuid, newSyncLockPhase);
    // The delete and insert are combined into one TxData so a single write call carries both.
    return TxData.add(deleteRow, insertRow);
  }

  /**
   * Argument counts must match the placeholders: three for the read message and five for the reset
   * message.
   */
  private enum LoggingString implements AllowedLoggingString {
    READ_CURRENT_SYNC_LOCK_ROW(
        "Read current sync lock row [record type=%s]: [phase=%s] [phase uuid=%s]"),
    RESET_SYNC_LOCK_ROW(
        "Attempting to reset sync lock row [record type=%s]. Current known/expected data: " +
            "[phase=%s] [phase uuid=%s]. Expected next phase: [next phase=%s] [next phase uuid=%s]");


    LoggingString(final String logMessage) {
      this.logMessage = logMessage;
    }

    public String getNonSensitiveLogMessage() {
      return logMessage;
    }

    private final String logMessage;
  }

}
