package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Reservation;
import com.appian.data.client.api.TableRef;
import com.appian.data.client.api.write.TxData;
import com.torneno.common.persistence.data.AppianDataUserException;
import com.torneno.core.Constants;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.recordloaders.AdsSyncCommitResult;
import com.torneno.record.data.recordloaders.SyncLockRow;
import com.torneno.record.data.recordloaders.SyncTransaction;
import com.torneno.record.data.recordloaders.nemesis.SyncNemesisProvider;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.logging.LoggerProvider;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.service.ImmediateSyncRecordRetryMetricsLogger;
import com.torneno.record.service.RecordIdSourceFieldProvider;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * A transaction which collects writes to the live and shadow tables, the sync-lock table and the
 * pks-requiring-sync table, and commits them together in a single ADS branch.
 */
public final class AdsSyncTransaction implements SyncTransaction {

      private static final LoggerProvider LOG = LoggerProvider.get(AdsSyncTransaction.class);

      /** ADS client for performing the saves */
      private final DataClient dataClient;
      /**
       * Not final because a branch timeout in commit opens a new branch here, and the same pending
       * writes in data are then replayed against it.
       */
      private String branchId;
      /**
       * Pending writes in the order they were queued. The list passed in is appended to directly,
       * so the caller's list and this one are the same object.
       */
      private final List<TxData> data;
      /**
       * Every record type touched by updateTable. Used to translate ADS exceptions and to map a
       * failing table name back to the record types to retry.
       */
      private final Set<SupportsReadOnlyReplicatedRecordType> recordTypeDefs = new HashSet<>();
      private final SyncNemesisProvider syncNemesisProvider;
      private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
      private final SpringSecurityContext springSecurityContext;
      private final String userName;
      /**
       * Set once and never reset, so a transaction retries a branch timeout at most once.
       */
      private boolean retryingForBranchTimeout = false;
      private final RecordIdSourceFieldProvider recordIdSourceFieldProvider;
      private final AdsSyncLockHelper adsSyncLockHelper;
      private final AdsSyncedPrimaryKeysHelper syncedPrimaryKeysHelper;
      private final Reservation reservation;
      private final ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger;

      AdsSyncTransaction(DataClient dataClient, SyncNemesisProvider syncNemesisProvider,
                         RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                         SpringSecurityContext springSecurityContext, String userName,
                         RecordIdSourceFieldProvider recordIdSourceFieldProvider,
                         AdsSyncLockHelper adsSyncLockHelper, AdsSyncedPrimaryKeysHelper syncedPrimaryKeysHelper, List<TxData> data, final Reservation reservation,
                         final ImmediateSyncRecordRetryMetricsLogger immediateSyncRecordRetryMetricsLogger) {
        this.dataClient = dataClient;
        this.syncNemesisProvider = syncNemesisProvider;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.springSecurityContext = springSecurityContext;
        this.userName = userName;
        this.recordIdSourceFieldProvider = recordIdSourceFieldProvider;
        this.adsSyncLockHelper = adsSyncLockHelper;
        this.syncedPrimaryKeysHelper = syncedPrimaryKeysHelper;
        this.data = data;
        this.reservation = reservation;
        this.immediateSyncRecordRetryMetricsLogger = immediateSyncRecordRetryMetricsLogger;
        // The branch is opened as soon as the transaction is built, so every instance holds an
        // open branch until it is merged or closed.
        branchId = dataClient.openBranch(reservation);
        if(LOG.isDebugEnabled()) {
            LOG.sensitive().debug(String.format("Opening a new branch [branchId=%s]", branchId));
        }
    }

    /**
     * Updates both live and shadow records with the records in {@code sourceBatch}. Changed ids that are not
     * in {@code sourceBatch} are deleted.
     *
     * @param recordTypeDef {@link SupportsReadOnlyReplicatedRecordType} describing the structure of {@code sourceBatch}
     * @param sourceBatch   records built from the latest source data
     * @param changedIds source ids whose records changed since last sync
     */
    public void updateLiveAndShadow(SupportsReadOnlyReplicatedRecordType recordTypeDef, Batch sourceBatch, Set<Object> changedIds){
        // Live is queued before shadow, so the live operations come first in data.
        updateLive(recordTypeDef, sourceBatch, changedIds);
        updateShadow(recordTypeDef, sourceBatch, changedIds);
    }

    /**
     * Updates live records with the records in {@code sourceBatch}. Changed ids that are not in
     * {@code sourceBatch} are deleted.
     *
     * @param recordTypeDef {@link SupportsReadOnlyReplicatedRecordType} describing the structure of {@code sourceBatch}
     * @param sourceBatch   records built from the latest source data
     * @param changedIds source ids whose records changed since last sync
     */
    public void updateLive(SupportsReadOnlyReplicatedRecordType recordTypeDef, Batch sourceBatch, Set<Object> changedIds){
        updateTable(recordTypeDef, changedIds, sourceBatch, RecordReplicaStatus.LIVE);
    }

    /**
     * Updates shadow records with the records in {@code sourceBatch}. Changed ids that are not in
     * {@code sourceBatch} are deleted.
     *
     * @param recordTypeDef {@link SupportsReadOnlyReplicatedRecordType} describing the structure of {@code sourceBatch}
     * @param sourceBatch   records built from the latest source data
     * @param changedIds source ids whose records changed since last sync
     */
    @Override
    public void updateShadow(SupportsReadOnlyReplicatedRecordType recordTypeDef, Batch sourceBatch, Set<Object> changedIds){
        updateTable(recordTypeDef, changedIds, sourceBatch, RecordReplicaStatus.SHADOW);
    }

    public void updateSyncLockForImmediateSync(SyncLockRow syncLockRow) {
        // Queued in the same list as the record writes, so the sync-lock update commits or fails
        // with them in one branch.
        data.add(adsSyncLockHelper.makeUpdateForSyncLockRow(syncLockRow));
    }

    public void addToPksRequiringSync(String recordTypeUuid, Set<Object> changedIds){
        LOG.nonSensitive().debug(AdsSyncTransactionLoggingString.ADDING_TO_PKS_REQUIRING_SYNC, recordTypeUuid);
        if(LOG.isDebugEnabled()) {
            LOG.sensitive().debug(String.format("Number of changed id(s) added: %d", changedIds.size()));
        }
        // Queued like the record writes, so these ids are stored only if the whole branch merges.
        data.add(syncedPrimaryKeysHelper.makeUpsertForPks(recordTypeUuid, changedIds));
    }

    @Override
    public void removeFromPksRequiringSync(String recordTypeUuid, Set<Object> idsToRemove){
        LOG.nonSensitive().debug(AdsSyncTransactionLoggingString.REMOVING_FROM_PKS_REQUIRING_SYNC, recordTypeUuid);
        if(LOG.isDebugEnabled()) {
            LOG.sensitive().debug(String.format("Number of id(s) removed: %d", idsToRemove.size()));
        }
        data.add(syncedPrimaryKeysHelper.makeDeleteForPks(recordTypeUuid, idsToRemove));
    }

    @Override
    public AdsSyncCommitResult commit() {
        // Merge conflicts, table-missing errors and known sync-lock errors become retry results.
        // Other failures are translated and thrown.
        try {
            doAdsCommitProtectingAgainstUserProblems();
        } catch(AdsMergeConflictException e) {
            LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.COMMIT_FAILED_MERGE_CONFLICT);
            // An empty set means no single record type is singled out for the retry.
            return AdsSyncCommitResult.asRetry(e, Set.of());
        } catch(AdsConstraintException e) {
            LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.COMMIT_FAILED_CONSTRAINT_VIOLATION);
            return makeCommitResult(e);
        } catch (AdsRequestTooLargeException e) {
            throw recordAdsExceptionTranslator.translateAdsException(e, recordTypeDefs);
        } catch (AdsUserInputException e) {
            // On a branch timeout, the same writes are retried once in a new branch.
            LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.COMMIT_FAILED_ADS_USER_INPUT_EXCEPTION);
            // The flag limits the retry to one. A second timeout falls through to
            // makeCommitResult. The timed-out branch is not closed here, and commitImmediate also
            // skips closing it on a timeout.
            if (!retryingForBranchTimeout && isAdsBranchTimeoutException(e)) {
                branchId = dataClient.openBranch(reservation);
                retryingForBranchTimeout = true;
                LOG.nonSensitive().error(e, AdsSyncTransactionLoggingString.BRANCH_TIMEOUT);
                immediateSyncRecordRetryMetricsLogger.logImmediateSyncAdsCommitRetry();
                // Recursion depth is at most one because retryingForBranchTimeout is already true.
                return commit();
            }
            return makeCommitResult(e);
        } catch(AdsException e) {
            // This catch must stay after the more specific ADS catches above, or they would never
            // be reached.
            throw recordAdsExceptionTranslator.translateAdsException(e, recordTypeDefs);
        }
        return AdsSyncCommitResult.asSuccess();
    }

    @Override
    public void commitImmediate() {
        try {
            // This makes sure we have all the permissions we need to perform data client writes in
            // this method.
            runWithSuperUserGroup(() -> {
                if (LOG.isDebugEnabled()) {
                    LOG.sensitive().debug(String.format("EXECUTING BATCH WRITE TO ADS [branchId=%s]", branchId));
                }
                // The whole batch is written into the branch first. The merge runs only if that
                // write returned without throwing.
                BatchWriteResult batchWriteResult = RecordAdsSyncBatchWriter.atomicBatchWrite(dataClient, syncNemesisProvider, data, branchId,
                    reservation);
                dataClient.mergeBranch(branchId, reservation);
                return batchWriteResult;
            });
        } catch (AdsException e) {
            // On any ADS failure except a branch timeout, the branch is closed before the
            // exception is rethrown.
            if (!isAdsBranchTimeoutException(e)) {
                dataClient.closeBranch(branchId, reservation);
            }
            throw e;
        } catch (Exception e) {
            // Non-ADS failures, including checked ones from the callable, are wrapped so the
            // caller can tell them apart and unwrap them.
            throw new NonRunAsRelatedException(e);
        }
    }

    /** Returns a copy of the pending writes. */
    List<TxData> getData() {
        return List.copyOf(data);
    }

    private void updateTable(SupportsReadOnlyReplicatedRecordType recordTypeDef, Set<Object> changedIds, Batch sourceBatch, RecordReplicaStatus kindOfUpdate) {
        // Recorded before any write is queued, so a later commit error can be mapped back to this
        // type.
        recordTypeDefs.add(recordTypeDef);
        String recordIdFieldUuid = recordTypeDef.getRecordIdSourceField().getUuid();
        String recordTypeUuid = recordTypeDef.getUuid();

        // Computed from changedIds and sourceBatch before any operation for this table is queued.
        Set<Object> idsToDelete = getIdsToDelete(changedIds, recordTypeDef, sourceBatch);

        // The TableRef that will be updated based on the kindOfUpdate parameter
        TableRef tableRef = (RecordReplicaStatus.LIVE == kindOfUpdate) ?
            AdsSyncTableRefs.getLiveTableRefForRecordType(recordTypeUuid) : AdsSyncTableRefs.getShadowTableRefForRecordType(recordTypeDef.getUuid());

        // The ids in idsToDelete were taken out wherever they appear in sourceBatch, so the
        // upserts and the delete never name the same id.
        upsert(tableRef, sourceBatch);
        delete(tableRef, recordIdFieldUuid, idsToDelete);

        if(LOG.isDebugEnabled()) {
            logSyncTransactionUpdates(recordTypeUuid, changedIds, idsToDelete, kindOfUpdate.name());
        }
    }

    private void upsert(TableRef tableRef, Batch sourceBatch) {
        // One upsert per row. An empty batch queues no upserts.
        for (Map<String, Object> row : sourceBatch.getRows()) {
            TxData updateTransaction = TxData.upsert(tableRef, row);
            data.add(updateTransaction);
        }
    }

    private void delete(TableRef tableRef, String recordIdFieldUuid, Set<Object> sourceIdsToDelete) {
        // No delete op is added when there is nothing to delete.
        if (sourceIdsToDelete.isEmpty()) {
            return;
        }

        // Each delete row is a one-entry map keyed by the record id field. Map.of throws if an id
        // is null.
        List<Map<String, Object>> rowsToDelete =
            sourceIdsToDelete.stream().map(id -> Map.of(recordIdFieldUuid, id)).collect(Collectors.toList());

        TxData deleteTransaction = TxData.delete(tableRef, rowsToDelete);
        data.add(deleteTransaction);
    }

    private void doAdsCommitProtectingAgainstUserProblems() {
        // With no user name there is no runAs step, and any failure propagates unchanged.
        if (userName == null) {
            LOG.nonSensitive().debug(AdsSyncTransactionLoggingString.COMMIT_ASSUMING_ADMIN_CONTEXT);
            commitImmediate();
        } else {
            try {
                // The commit runs as the named user first. Some failures are then retried once in
                // the current security context, as handled below.
                springSecurityContext.runAs(userName, () -> {
                    commitImmediate();
                    return null;
                });
            }
            catch (NonRunAsRelatedException | AdsException e) {
                // If the failure was caused by an AppianDataUserException for this user, rerun the
                // commit with the current security context; otherwise rethrow the original failure.
                if (ExceptionUtils.indexOfThrowable(e, AppianDataUserException.class) >= 0) {
                    LOG.sensitive().error("Could not do commitImmediate() as user=" + userName + ". Re-trying with current security context (assuming admin).", e);
                    commitImmediate();
                } else if (e instanceof NonRunAsRelatedException) {
                    // Rethrows the exception commitImmediate wrapped, unwrapped again.
                    throw (RuntimeException) e.getCause();
                } else {
                    throw e;
                }
            } catch (RuntimeException e) {
                // Any other runtime failure while running as the user is retried with the current security context.
                LOG.sensitive().error("Could not do commitImmediate() as user=" + userName + ". Re-trying with current security context (assuming admin).", e);
                commitImmediate();
            }
        }
    }

    /**
     * Marks failures from inside commitImmediate that are not ADS exceptions. It keeps the cause's
     * message so logs read the same.
     */
    static class NonRunAsRelatedException extends RuntimeException { // NOSONAR
        public NonRunAsRelatedException(Exception cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** Runs the callable with the superuser group added */
    private void runWithSuperUserGroup(Callable<?> c) {
        dataClient.runWithAdditionalGroups(new long[] { -2L }, c);
    }

    /**
     * We have a changedId set and a sourceBatch. We need to delete the records associated with the changedIds
     * that are not in sourceBatch.
     */
    private Set<Object> getIdsToDelete(Set<Object> changedIds, SupportsReadOnlyReplicatedRecordType recordTypeDef, Batch sourceBatch) {
        String idFieldUuid = recordIdSourceFieldProvider.getIdSourceField(recordTypeDef).getUuid();

        // An ID from changedIds that shows up in the source data will get excluded.
        // All other IDs will be considered for deletion.
        Set<Object> sourceIdsToDelete = new LinkedHashSet<>(changedIds);

        // With an empty batch, every changed id is deleted.
        if (!sourceBatch.getRows().isEmpty()) {
            // The type of the ID Field in the source data may differ from the type of the IDs in changedIds.
            Class<?> sourceType = sourceBatch.getRow(0).get(idFieldUuid).getClass();
            Class<?> updateType = changedIds.stream().findFirst().get().getClass();
            boolean differentTypes = !sourceType.equals(updateType);

            for (Map<String, Object> row : sourceBatch.getRows()) {
                Object sourceId = row.get(idFieldUuid);

                // When the types differ, convert Long source IDs to Integer and Boolean source IDs to the
                // Constants boolean values so they can be compared with changedIds. changedIds is not modified.
                if (differentTypes) {
                    if (sourceId instanceof Long) {
                        // Example: a source id of 42L becomes 42, which matches an Integer 42 in
                        // changedIds. Values outside int range wrap, so 4294967297L becomes 1.
                        sourceId = ((Long) sourceId).intValue();
                    } else if (sourceId instanceof Boolean) {
                        // Boolean ids are mapped to the Constants values so they compare equal to
                        // the ids in changedIds.
                        sourceId = sourceId.equals(true) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
                    }
                }

                // Removing an id that is not in the set has no effect.
                sourceIdsToDelete.remove(sourceId);
            }
        }

        return sourceIdsToDelete;
    }

    private void logSyncTransactionUpdates(
        String recordTypeUuid,
        Set<Object> changedIds,
        Set<Object> idsToDelete,
        String kindOfDataUpdated)  {
        // A view, not a copy. It holds the changed ids found in the batch. Upserted rows whose ids
        // are not in changedIds are not logged.
        Set<Object> idsToUpdate = Sets.difference(changedIds, idsToDelete);
        if (!idsToUpdate.isEmpty()) {
            LOG.sensitive().debug(
                "Added updates to the transaction for the "+kindOfDataUpdated+" columns" +
                    " of the "+ recordTypeUuid +" record type with the following ids to be updated: "
                    + idsToUpdate);
        }

        if (!idsToDelete.isEmpty()) {
            LOG.sensitive().debug(
                "Added deletions to the transaction for the " + kindOfDataUpdated + " columns" +
                    " of the " + recordTypeUuid + " record type with the following ids to be deleted: "
                    + idsToDelete);
        }
    }

    private AdsSyncCommitResult makeCommitResult(AdsException e) {
        // This code is checked before the params are read, so it retries even when no table name
        // is present.
        if(e.getCode().equals("APNX-3-1000-03D")) {
            // Table does not exist; the commit can be retried.
            LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.TABLE_DOES_NOT_EXIST);
            return AdsSyncCommitResult.asRetry(e, Set.of());
        }
        Set<String> recordTypesWithUnretriableUpdates = new HashSet<>();
        // The params entry may be absent, in which case no table name is found and the exception
        // is translated and thrown.
        Map<?, ?> params = (Map<?, ?>) e.getInfo().get("params");
        String tableName = null;
        if(params != null) {
            tableName = (String) params.get("table");
        }
        if(tableName != null) {
            // Sync-lock failures never map to record types. They either retry or are translated
            // and thrown.
            if(tableName.equals(AdsSyncTableRefs.getSyncLockTableRef().getName())) {
                if(e.getCode().equals("APNX-3-1000-046")) {
                    // The sync-lock PK does not exist; retry.
                    LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.SYNC_LOCK_PK_DOES_NOT_EXIST);
                    return AdsSyncCommitResult.asRetry(e, Set.of());
                } else if (e.getCode().equals("APNX-3-5000-005")) {
                    // Duplicate unique key in the sync-lock table; retry.
                    LOG.nonSensitive().warn(AdsSyncTransactionLoggingString.SYNC_LOCK_DUPLICATE_UK);
                    return AdsSyncCommitResult.asRetry(e, Set.of());
                } else {
                    // Some other error we weren't expecting
                    LOG.nonSensitive().warn(e, AdsSyncTransactionLoggingString.UNEXPECTED_ERROR_WITH_SYNC_LOCK);
                    LOG.sensitive().warn(String.format("Error code of unexpected ADS exception: %s", e.getCode()));
                    throw recordAdsExceptionTranslator.translateAdsException(e, recordTypeDefs);
                }
            }
            // The table that errored is likely a live or shadow table. Determine which record type is associated
            // with the table, and we'll retry synchronizing that.
            for(SupportsReadOnlyReplicatedRecordType recordTypeDef : recordTypeDefs) {
                if(tableName.startsWith(recordTypeDef.getUuid())) {
                    recordTypesWithUnretriableUpdates.add(recordTypeDef.getUuid());
                }
            }
        }
        // A non-empty set asks the caller to retry just these record types.
        if(!recordTypesWithUnretriableUpdates.isEmpty()) {
            return AdsSyncCommitResult.asRetry(e, recordTypesWithUnretriableUpdates);
        }
        // We don't know what else would error out, so translate whatever we got and rethrow it
        throw recordAdsExceptionTranslator.translateAdsException(e);
    }

    private static boolean isAdsBranchTimeoutException(AdsException e) {
        // The constant comes first, so a null code returns false instead of throwing.
        return "APNX-3-1000-06A".equals(e.getCode());
    }

}
