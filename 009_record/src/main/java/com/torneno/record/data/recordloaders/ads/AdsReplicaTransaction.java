package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsConstraintException;
import com.appian.data.client.AdsException;
import com.appian.data.client.AdsMergeConflictException;
import com.appian.data.client.AdsRequestTooLargeException;
import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.AttrValue;
import com.appian.data.client.CustomId;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.TxResult;
import com.appian.data.client.Write;
import com.torneno.common.persistence.data.AppianDataUserException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.ReplicaCommitResultAds;
import com.torneno.record.data.recordloaders.ReplicaTransaction;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.RecordTypeUniqueIdentifier;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.replicaupdate.generated._DetectLoadRunning;
import com.torneno.record.service.RecordIdSourceFieldProvider;
import com.torneno.security.auth.SpringSecurityContext;
import com.torneno.types.ads.AttrRef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Builds and executes ADS write command for stale record type replicas and their new data
 *
 */
final class AdsReplicaTransaction implements ReplicaTransaction<TxResult> {
  /**
   * Param names read from AdsException error params.
   */
  final static String ENTITY_IDS_PARAM = "entityIds";
  final static String ATTR_REFS_PARAM = "attrRefs";
  final static String ATTR_IDS_PARAM = "attrIds";
  private final static Logger LOG = Logger.getLogger(AdsReplicaTransaction.class);
  /**
   * Sentinel compared with the id returned by createBranch.
   */
  private static final long NO_BRANCH_ID = Long.MIN_VALUE;
  private static final String MERGE_CONFLICT_DELETED_ATTRIBUTE_ERROR_CODE = "APNX-3-3000-007";
  private final DataClient dataClient;
  private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
  private final RecordsFeatureToggle recordsFeatureToggle;
  private final FeatureToggleClient featureToggleClient;
  private final long branchId;
  private final List<Object> data;
  /**
   * Cleared after every commit, whether it succeeds or fails.
   */
  private final Set<IdAndUuid> detectLoadRunningEntityIdAndUuids = new HashSet<>();
  private final Set<SupportsReadOnlyReplicatedRecordType> recordTypeDefs = new HashSet<>();
  private final Map<String, ReadOnlyRecordReplicaAttributesMetadata> rtUuidToAttributesMetadata = new HashMap<>();
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  private final SpringSecurityContext springSecurityContext;
  private final String userName;
  private final RecordIdSourceFieldProvider recordIdSourceFieldProvider;

  /**
   * Construct a new {@link AdsReplicaTransaction}. Note that this will call {@link DataClient#createBranch}.
   */
  private AdsReplicaTransaction(
      final DataClient dataClient,
      final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      final RecordsFeatureToggle recordsFeatureToggle,
      final RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      final SpringSecurityContext springSecurityContext,
      final String userName,
      final RecordIdSourceFieldProvider recordIdSourceFieldProvider,
      final FeatureToggleClient featureToggleClient) {
    this.dataClient = dataClient;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
    this.recordsFeatureToggle = recordsFeatureToggle;
    this.featureToggleClient = featureToggleClient;
    this.data = new ArrayList<>();
    // A branch is opened as soon as the transaction is constructed, even if nothing is ever added.
    this.branchId = dataClient.createBranch();
    LOG.debug(String.format("Opening a new branch[branchId=%s] for ADS updates.", branchId));
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.springSecurityContext = springSecurityContext;
    this.userName = userName;
    this.recordIdSourceFieldProvider = recordIdSourceFieldProvider;
  }

  /**
   * Constructs and returns a new {@link AdsReplicaTransaction}
   */
  public static AdsReplicaTransaction newAdsReplicaTransaction(
      final DataClient dataClient,
      final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
      final RecordsFeatureToggle recordsFeatureToggle,
      final RecordAdsExceptionTranslator recordAdsExceptionTranslator,
      final SpringSecurityContext springSecurityContext,
      final String userName,
      final RecordIdSourceFieldProvider recordIdSourceFieldProvider,
      final FeatureToggleClient featureToggleClient) {

    return new AdsReplicaTransaction(
        dataClient,
        loadOperationSupportFactory,
        recordsFeatureToggle,
        recordAdsExceptionTranslator,
        springSecurityContext,
        userName,
        recordIdSourceFieldProvider,
        featureToggleClient

    );
  }

  /**
   * Update the data of this ADS attribute group in the replica. This generates and caches the ADS mutation for
   * inserting the data and deleting the corresponding entities that are no longer present in the source.
   * The mutation generated will delete all ADS entities in the replica
   * whose ids are present in the changedIds but missing in sourceBatch.
   *
   * @param attributesMetadata metadata defining the ADS attribute data structures
   * @param recordTypeDef record type definition for which we are adding updates
   * @param sourceBatch {@link Batch} of rows retrieved from the source that have been updated and their related IDs
   * @param changedIds source IDs corresponding to the data of this attribute group that changed in the source
   * @param kindOfDataUpdated whether this update is for shadow or live attributes
   * @return the updated transaction.
   */
  @Override
  public AdsReplicaTransaction update(final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata,
      final SupportsReadOnlyReplicatedRecordType recordTypeDef, final Batch sourceBatch,
      final Set<Object> changedIds, final RecordReplicaStatus kindOfDataUpdated) {

    // Upserts are queued before deletes. The deleted ids exclude every id in the batch, so no
    // delete removes a row upserted in the same update.
    upsert(attributesMetadata, sourceBatch);

    final Set<Object> idsToDelete = getIdsToDelete(changedIds, recordTypeDef, sourceBatch);

    final ArrayList<String> pkAttrsToDeleteFrom = Lists.newArrayList(
        attributesMetadata.getRecordIdAdsAttributeUuid().orElse(null));

    delete(pkAttrsToDeleteFrom, idsToDelete);

    // lets store updated record and attributes reference for diagnosing issues with execute update later on
    recordTypeDefs.add(recordTypeDef);
    // A later update for the same record type replaces the stored metadata; the last call wins.
    rtUuidToAttributesMetadata.put(recordTypeDef.getUuid(), attributesMetadata);

    if (LOG.isDebugEnabled()) {
      logReplicaTransactionUpdates(recordTypeDef.getName(), changedIds, idsToDelete, kindOfDataUpdated.name());
    }

    return this;
  }

  /**
   * Writes live and shadow attributes of each row in one transaction and deletes changed ids
   * missing from the batch.
   */
  @Override
  public AdsReplicaTransaction updateShadowAndLive(
      final SupportsReadOnlyReplicatedRecordType recordTypeDef,
      final ReadOnlyReplicaMetadata replicaMetadata,
      final Batch sourceBatch,
      final Set<Object> changedIds) {
    // Live and shadow metadata must belong to the record type being updated.
    if (!recordTypeDef.getUuid().equals(replicaMetadata.getRecordTypeUuid())) {
      throw new IllegalArgumentException("recordType UUID does not match replicaMetadata UUID");
    }

    recordTypeDefs.add(recordTypeDef);

    final ReadOnlyRecordReplicaAttributesMetadata liveAttributesMetadata =
        replicaMetadata.getAttributesMetadataAsPojoReadOnly();
    final ReadOnlyRecordReplicaAttributesMetadata shadowAttributesMetadata =
        replicaMetadata.getShadowAttributesMetadataAsPojoReadOnly();
    // Only the live metadata is stored, so error attribution for this record type checks live
    // attribute UUIDs only.
    this.rtUuidToAttributesMetadata.put(recordTypeDef.getUuid(), liveAttributesMetadata);

    final RecordReplicaLoadOperationSupport liveOpSupport =
        loadOperationSupportFactory.get(liveAttributesMetadata);
    final RecordReplicaLoadOperationSupport shadowOpSupport =
        loadOperationSupportFactory.get(shadowAttributesMetadata);
    // The toggle is read once, so every row of this batch uses the same layout.
    final boolean isBingeEnabled = featureToggleClient.isFeatureEnabled("ae.scale-up-sync.bingeSync");

    for (Map<String, Object> row : sourceBatch.getRows()) {
      final Map<String, Object> liveAdsMutationForSingleRow = liveOpSupport.createMutationForSingleRow(
          row,
          null);
      final Map<String, Object> shadowAdsMutationForSingleRow = shadowOpSupport.createMutationForSingleRow(
          row,
          null);
      // Without binge sync, live and shadow attributes go into one combined mutation per row. With
      // it, each row adds two separate mutations.
      if (! isBingeEnabled) {
        final Map<String, Object> combinedAdsMutationForSingleRow = liveAdsMutationForSingleRow;
        // Relies on the shadow mutation holding its primary key as a map under "id". That entry is
        // removed before putAll so the live row's "id" survives, and only the shadow key value is
        // copied back as a top-level attribute.
        final Map<String, Object> shadowAdsMutationEntryForPk = (Map) shadowAdsMutationForSingleRow.get("id");
        shadowAdsMutationForSingleRow.remove("id");
        combinedAdsMutationForSingleRow.putAll(shadowAdsMutationForSingleRow);
        // The shadow metadata must define a record id attribute, or Optional.get throws
        // NoSuchElementException.
        final String shadowPkAdsAttrUuid = shadowAttributesMetadata.getRecordIdAdsAttributeUuid().get();
        combinedAdsMutationForSingleRow.put(
            shadowPkAdsAttrUuid,
            shadowAdsMutationEntryForPk.get(shadowPkAdsAttrUuid)
        );
        data.add(combinedAdsMutationForSingleRow);
      } else {
        data.add(liveAdsMutationForSingleRow);
        data.add(shadowAdsMutationForSingleRow);
      }
    }

    final Set<Object> idsToDelete = getIdsToDelete(changedIds, recordTypeDef, sourceBatch);

    final List<String> pkAttrAdsUuids =
        Lists.newArrayList(liveAttributesMetadata.getRecordIdAdsAttributeUuid().get());
    // Without binge sync the combined row writes live and shadow into one entity, so only the live
    // key is deleted. With binge sync the shadow entities are separate and need their own delete.
    if (isBingeEnabled) {
      pkAttrAdsUuids.add(shadowAttributesMetadata.getRecordIdAdsAttributeUuid().get());
    }
    delete(pkAttrAdsUuids, idsToDelete);

    if (LOG.isDebugEnabled()) {
      logReplicaTransactionUpdates(
          recordTypeDef.getName(),
          changedIds,
          idsToDelete,
          RecordReplicaStatus.LIVE.name() + " and " + RecordReplicaStatus.SHADOW.name());
    }
    return this;
  }

  @Override
  public AdsReplicaTransaction upsert(
      final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata,
      final Batch sourceBatch) {
    // One mutation per row and no deletes; an empty batch adds nothing.
    final RecordReplicaLoadOperationSupport opSupport = this.loadOperationSupportFactory.get(
        attributesMetadata);

    for (Map<String, Object> row : sourceBatch.getRows()) {
      final Map<String, Object> singleAdsMutation = opSupport.createMutationForSingleRow(row, null);
      data.add(singleAdsMutation);
    }
    return this;
  }

  @Override
  public AdsReplicaTransaction delete(final List<String> pkAttrsToDeleteFrom, final Set<Object> sourceIdsToDelete) {
    // An empty id set adds no delete command at all.
    if (sourceIdsToDelete.isEmpty()) {
      return this;
    }

    // The list is sized for one key per id but ends with ids times keys entries. Example: 3 ids
    // and 2 key attributes give 6 maps.
    final List<Map<String, Object>> deletePkMaps = new ArrayList<>(sourceIdsToDelete.size());
    for (Object id : sourceIdsToDelete) {
      for (String pkAttrUuid : pkAttrsToDeleteFrom) {
        deletePkMaps.add(Collections.singletonMap(pkAttrUuid, id));
      }
    }

    // Each delete is a single ["delete", {"ids": [...]}] command placed in data after the
    // mutations queued before it.
    final ArrayList<Object> deleteRequest =
        Lists.newArrayList("delete", ImmutableMap.of("ids", deletePkMaps));
    data.add(deleteRequest);

    return this;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public ReplicaCommitResultAds commit() {
    // The finally block runs only after a catch block finishes, so
    // doesTransactionConflictWithRunningBulkLoad still sees the detection entities.
    try {
      doAdsCommitProtectingAgainstUserProblems();
    } catch (AdsMergeConflictException e) {
      if (doesTransactionConflictWithRunningBulkLoad(e)) {
        LogRyowVsBulk.log("ADS branch commit failed due to an " + e.getClass().getSimpleName()
            + " with a concurrent bulk load");
        return ReplicaCommitResultAds.asBulkLoadPhaseChange(e);
      } else if (MERGE_CONFLICT_DELETED_ATTRIBUTE_ERROR_CODE.equals(e.getCode())) {
        LogRyowVsBulk.log(
            "ADS branch commit failed due to AdsMergeConflictException indicating attribute(s) being deleted during the transaction");
        return ReplicaCommitResultAds.asBulkLoadPhaseChange(e);
      } else {
        return new ReplicaCommitResultAds(e, ReplicaCommitResultAds.Type.RETRY_CONFLICT, ImmutableSet.of(),
            ImmutableSet.of());
      }
    } catch (AdsConstraintException e) {
      // Only handled here when the error references the conflicting attrIds
      final List<Long> conflictingAttrIds = getAdsErrorListParam(e, ATTR_IDS_PARAM);
      if (!conflictingAttrIds.isEmpty()) {
        // Constraint errors report numeric attribute ids, which are turned into UUIDs to match
        // record type metadata.
        final List<String> errorAdsAttrUuids = getAttrUuidsFromAttrIds(conflictingAttrIds);
        return makeReplicaCommitResultAds(e, errorAdsAttrUuids,
            "Commit failed because of an ADS constraint exception ");
      }
      throw recordAdsExceptionTranslator.translateAdsException(e);
    } catch (AdsRequestTooLargeException e) {
      throw recordAdsExceptionTranslator.translateAdsException(e);
    } catch (AdsUserInputException e) {
      // The bulk load check comes first; otherwise the attrRefs param names the attributes of the
      // failing record types.
      if (doesTransactionConflictWithRunningBulkLoad(e)) {
        LogRyowVsBulk.log("ADS branch commit failed due to AdsUserInputException indicating a conflicting concurrent bulk load");
        return ReplicaCommitResultAds.asBulkLoadPhaseChange(e);
      }

      // Identify the record types whose attributes caused the failure and report them
      // as part of a RETRY_CONFLICT result.
      final List<String> errorAdsAttrUuids = getAdsErrorListParam(e, ATTR_REFS_PARAM);
      return makeReplicaCommitResultAds(e, errorAdsAttrUuids, "Commit failed because of invalid record types ");
    } catch (AdsException e) {
      throw recordAdsExceptionTranslator.translateAdsException(e);
    } finally {
      // Whether or not we hit an error, this only needs to contain the entities we're detecting
      // updates for in the active running update.
      detectLoadRunningEntityIdAndUuids.clear();
    }
    return ReplicaCommitResultAds.asSuccess();
  }

  /**
   * Runs the ADS write as the current user if there is one, otherwise in the current security context. If running as
   * the user fails with an {@link AppianDataUserException} or any other non-ADS runtime exception, the write is
   * retried in the current security context (assumed to be admin).
   */
  private void doAdsCommitProtectingAgainstUserProblems() {
    if (userName == null) {
      // without a user there is nothing to run as
      LOG.debug(
          "No current user, so cannot run adsWrite as that user; running in current security context instead(assuming admin).");
      adsWrite();
    } else {
      try {
        // Callable must return a value, hence the null.
        springSecurityContext.runAs(userName, () -> {
          adsWrite();
          return null;
        });
      } catch (NonRunAsRelatedException | AdsException e) {
        // indexOfThrowable searches the whole cause chain and returns -1 when no
        // AppianDataUserException is found. Only user-related failures are retried outside the
        // user's context.
        if (ExceptionUtils.indexOfThrowable(e, AppianDataUserException.class) < 0) {
          // not a user problem: rethrow the original exception
          if (e instanceof NonRunAsRelatedException) {
            // adsWrite wraps only RuntimeExceptions, so the cause is always a RuntimeException and
            // the original exception reaches commit unwrapped.
            throw (RuntimeException) e.getCause();
          }
          throw e;
        }
        LOG.error("Could not do adsWrite() as user=" + userName
            + ".  Re-trying with current security context (assuming admin).", e);
        // A failure in this retry is not caught here and propagates to commit.
        adsWrite();
      } catch (RuntimeException e) {
        // if we fail here re-try as admin, since maybe we never should have tried to run as user in first place.
        LOG.error("Could not do adsWrite() as user=" + userName
            + ".  Re-trying with current security context (assuming admin).", e);
        adsWrite();
      }
    }
  }

  private List<String> getAttrUuidsFromAttrIds(final List<Long> attrIds) {
    final List<Map<String, Object>> fetchUuidsResult = runWithSuperUserGroup(
        this.new QueryForAdsAttrUuids(attrIds));
    final List<String> errorAdsAttrUuids = fetchUuidsResult.stream().map(row -> (String) row.get("uuid"))
        .collect(Collectors.toList());
    return errorAdsAttrUuids;
  }

  /**
   * Make the object used to communicate information about an ADS error out to upstream processing methods, such as
   * the record types to omit and those that are permanently invalid.
   *
   * @param e {@link AdsException} that occurred during commit
   * @param errorAdsAttrUuids ADS attribute UUIDs that are related to the error that occurred during commit.
   */
  private ReplicaCommitResultAds makeReplicaCommitResultAds(AdsException e, List<String> errorAdsAttrUuids,
      String errorMsg) {
    // Sorted by id for a deterministic order
    final TreeSet<SupportsReadOnlyReplicatedRecordType> omitRecordTypeDefs = new TreeSet<>(
        (e1, e2) -> e1.getId().compareTo(e2.getId()));
    // Omitted and permanently invalid sets are ordered by id, so two definitions with the same id
    // collapse into one.
    final TreeSet<SupportsReadOnlyReplicatedRecordType> permanentlyInvalidRecordTypeDefs = new TreeSet<>(
        (e1, e2) -> e1.getId().compareTo(e2.getId()));
    for (SupportsReadOnlyReplicatedRecordType recordTypeDef : recordTypeDefs) {
      // Every definition in recordTypeDefs has metadata, because both update paths put the
      // definition and its metadata together.
      final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = rtUuidToAttributesMetadata.get(
          recordTypeDef.getUuid());
      Collection<String> allAttributeUuids = attributesMetadata.getAllAdsUuids();
      // A record type is omitted when any of its attribute UUIDs is in the error. It is also
      // permanently invalid unless the error names its isLive attribute. Example: error {A}, type
      // attributes {A, B, L} with isLive L gives omitted and invalid; error {A, L} gives omitted
      // only.
      if (CollectionUtils.containsAny(errorAdsAttrUuids, allAttributeUuids)) {
        if (!errorAdsAttrUuids.contains(attributesMetadata.getIsLiveAdsAttributeUuid())) {
          permanentlyInvalidRecordTypeDefs.add(recordTypeDef);
        }
        omitRecordTypeDefs.add(recordTypeDef);
      }
    }
    // if no record type can be identified as the problem, the translated exception is thrown instead
    if (!omitRecordTypeDefs.isEmpty()) {
      final String joinedUuids = omitRecordTypeDefs.stream()
          .map(RecordTypeUniqueIdentifier::getUuid)
          .collect(Collectors.joining(", "));
      LOG.error(String.format("%s [%s]", errorMsg, joinedUuids));
      return new ReplicaCommitResultAds(e, ReplicaCommitResultAds.Type.RETRY_CONFLICT, omitRecordTypeDefs,
          permanentlyInvalidRecordTypeDefs);
    }
    // Also reached when the error lists no attributes, since nothing can then match.
    throw recordAdsExceptionTranslator.translateAdsException(e);
  }

  public void adsWrite() {
    try {
      // Only if createBranch returned Long.MIN_VALUE is the data written directly instead of
      // through the branch.
      if (branchId == NO_BRANCH_ID) {
        runWithSuperUserGroup(this.new AdsWrite(data));
      } else {
        runWithSuperUserGroup(this.new AdsBatchWrite(data));
      }
    } catch (AdsException e) {
      // AdsException is unchecked, so this catch must stay above the RuntimeException catch.
      // Otherwise it would be wrapped and commit's catch clauses, which match ADS exception types,
      // would miss it.
      throw e;
    } catch (RuntimeException e) {
      // wrap it so the caller can tell it was thrown by the write itself
      throw new NonRunAsRelatedException(e);
    }
  }

  @Override
  public AdsReplicaTransaction addRunningLoadDetection(final ReadOnlyReplicaMetadata replicaMetadata) {
    // The detection entity is written inside the same transaction, and its id is kept so a
    // conflict on it can be recognised. Repeated replicas collapse in the set.
    data.add(makeUpdateForRunningLoad(replicaMetadata.getDetectLoadRunningEntityUuid()));
    detectLoadRunningEntityIdAndUuids.add(replicaMetadata.getDetectLoadRunningEntityIdAndUuid());
    return this;
  }

  /**
   * Adds an upsert for each changed id to the updated primary keys table. Unlike {@link #update}, no deletes of ids
   * missing from a source batch are generated.
   */
  @Override
  public AdsReplicaTransaction addToUpdatedPrimaryKeys(
      final String updatedPrimaryKeyUuid, final Set<Object> changedIds) {
    // Each id becomes an upsert keyed by a custom id on the given attribute, so an existing id is
    // updated rather than duplicated. An empty set adds nothing.
    changedIds.forEach(
        id ->
            data.add(Write.Row.upsertBy(
                CustomId.of(new AttrValue(AttrRef.of(updatedPrimaryKeyUuid), id)
                ))));
    return this;
  }

  public AdsReplicaTransaction nativeUpdate(List<Object> updates) {
    // The list is appended as one element, not flattened into data.
    data.add(updates);
    return this;
  }

  public List<Object> getData() {
    // Returns the live list; changes made by callers change what is written.
    return data;
  }

  private void logReplicaTransactionUpdates(
      String recordTypeName, Set<Object> changedIds, Set<Object> idsToDelete, String kindOfDataUpdated) {
    // Sets.difference is a view, computed only when logged.
    Set<Object> idsToUpdate = Sets.difference(changedIds, idsToDelete);
    LOG.debug("Added updates to the replica transaction for the " + kindOfDataUpdated +
        " columns of the " + recordTypeName + " record type with the following ids to be updated: " + idsToUpdate);
    LOG.debug("Added deletions to the replica transaction for the " + kindOfDataUpdated +
        " columns of the " + recordTypeName + " record type with the following ids to be deleted: " +
        idsToDelete);
  }

  private Map<String, Object> makeUpdateForRunningLoad(String loadRunningEntityUuid ) {
    return ImmutableMap.of(
        "id", loadRunningEntityUuid,
        _DetectLoadRunning.DETECT_LOAD_RUNNING.getValue(), true
    );
  }

  /**
   * Test to see whether a transaction failed because of a conflict with an existing running bulk
   * load job.
   *
   * We determine that the transaction failed due to concurrent bulk load if
   *   1. The error references one of the detectLoadRunning entities written in this transaction, or
   *   2. For user input and merge conflict errors, rewriting the detectLoadRunning entities on their own
   *      (as super user group) fails as well.
   */
  private boolean doesTransactionConflictWithRunningBulkLoad(AdsException e) {
    // With the toggle off no error is ever treated as a bulk load conflict.
    if (!recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
      return false;
    }

    // With no detection entities in this transaction there is nothing to compare or rewrite.
    if (detectLoadRunningEntityIdAndUuids.isEmpty()) {
      LogRyowVsBulk.log("doesTxnConflict no detectLoadRunningEntities");
      return false;
    }

    List<Long> detectLoadRunningEntityIds =
        detectLoadRunningEntityIdAndUuids.stream().map(IdAndUuid::getId)
            .collect(Collectors.toList());
    List<Long> conflictingEntityIds =
        getAdsErrorListParam(e, ENTITY_IDS_PARAM).stream().map(id -> ((Integer) id).longValue())
            .collect(Collectors.toList());
    if (CollectionUtils.containsAny(conflictingEntityIds, detectLoadRunningEntityIds)) {
      if (LogRyowVsBulk.doLog()) {
        LogRyowVsBulk.log(
            "doesTxnConflict detectLoadRunning conflicts conflictingEntityIds:",
              conflictingEntityIds, " detectLoadRunningEntityIds:", detectLoadRunningEntityIds);
      }
      return true;
    }

    if (!(e instanceof AdsUserInputException) && !(e instanceof AdsMergeConflictException)) {
      // only exceptions that might be related to ryow v ryow or load are checked further
      return false;
    }

    List<Object> detectLoadRunningTxData = new ArrayList<>(detectLoadRunningEntityIdAndUuids.size());

    detectLoadRunningEntityIdAndUuids
        .forEach(idAndUuid -> detectLoadRunningTxData.add(makeUpdateForRunningLoad(idAndUuid.getUuid())));
    try {
      // The detection entities are rewritten alone, without a branch. If this also fails with a
      // user input or merge conflict, they are out of date and a bulk load is running. If it
      // succeeds, the original conflict came from elsewhere, so false is returned.
      runWithSuperUserGroup(this.new AdsWrite(detectLoadRunningTxData));
      if (LogRyowVsBulk.doLog()) {
        LogRyowVsBulk.log("RYOW v RYOW conflict occurred");
      }
      LogRyowVsBulk.log("doesTxnConflict write succeeded");
    } catch (AdsUserInputException | AdsMergeConflictException outOfDateDetectLoadRunning) {
      if (LogRyowVsBulk.doLog()) {
        LogRyowVsBulk.log("doesTxnConflict write exception: ", outOfDateDetectLoadRunning);
      }
      return true;
    } catch (Exception unexpectedException) {
      // unexpected exception
      LOG.error(
          "An unexpected exception was thrown when writing updates to the detectLoadRunning entities to check if any of them were out of date",
          unexpectedException);

    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private <T> List<T> getAdsErrorListParam(final AdsException e, final String param) {
    try {
      // getParam throws IllegalArgumentException when the param is absent, which becomes an empty
      // list. The element type is not checked by this cast.
      return (List<T>) e.getParam(param);
    } catch (IllegalArgumentException ex) {
      return ImmutableList.of();
    }
  }

  /**
   * Run a command with the Super User group added to the current user's list of acceptable groups.
   */
  <T> T runWithSuperUserGroup(final Callable<T> callable) {
    // -2 is the super users group
    return dataClient.runWithAdditionalGroups(new long[] {-2L}, callable);
  }

  /**
   * Gets delete ids
   *
   * @param changedIds              the ids that may need to be deleted
   * @param recordTypeDef           definition of the record type referencing new data
   * @param sourceBatch             source batch with data to update
   * @return The ids not present in the updated data
   */
  private Set<Object> getIdsToDelete(final Set<Object> changedIds,
      final SupportsReadOnlyReplicatedRecordType recordTypeDef,
      final Batch sourceBatch) {
    final String idFieldUuid = this.recordIdSourceFieldProvider.getIdSourceField(recordTypeDef).getUuid();
    // Copying into a LinkedHashSet keeps changedIds order and leaves the caller's set untouched.
    // Removal uses equals, so ids must have the same Java type as the row values; Integer 5 does
    // not remove Long 5. Example: changed {1, 2, 3} and batch ids {1, 3} give {2}.
    final Set<Object> sourceIdsToDelete = new LinkedHashSet<>(changedIds);

    for (Map<String, Object> row : sourceBatch.getRows()) {
      sourceIdsToDelete.remove(row.get(idFieldUuid));
    }

    return sourceIdsToDelete;
  }

  class QueryForAdsAttrUuids implements Callable<List<Map<String, Object>>> {
    private final List<Long> attrIds;

    public QueryForAdsAttrUuids(final List<Long> attrIds) {
      this.attrIds = attrIds;
    }

    @Override
    public List<Map<String, Object>> call() throws Exception {
      // Result order is not tied to the order of attrIds; only the uuid column is projected.
      return dataClient.query(Query.searchSpace("Attribute").filter(
          Query.Filter.in(AttrRef.of("id"), new HashSet<>(attrIds)))
          .project("uuid"));
    }
  }

  static abstract class AdsWriteBase implements Callable<Object> {
  }

  class AdsWrite extends AdsWriteBase {
    private final List<Object> secureAdsTransaction;

    public AdsWrite(final List<Object> secureAdsTransaction) {
      this.secureAdsTransaction = secureAdsTransaction;
    }

    @Override
    public TxResult call() throws Exception {
      return dataClient.write(this.secureAdsTransaction);
    }
  }

  /**
   * Used whenever a branch was opened; the whole data list is written against that branch.
   */
  class AdsBatchWrite extends AdsWriteBase {
    private final List<Object> secureAdsTransaction;

    public AdsBatchWrite(final List<Object> secureAdsTransaction) {
      this.secureAdsTransaction = secureAdsTransaction;
    }

    @Override
    public BatchWriteResult call() throws Exception {
      LOG.debug(String.format("Executing batch update for branch[branchId=%s]",
          branchId));
      return RecordAdsReplicaBatchWriter.atomicBatchWrite(dataClient, this.secureAdsTransaction,
          branchId);
    }
  }

  /**
   * Wraps a non-ADS runtime exception thrown while performing the ADS write.
   */
  static class NonRunAsRelatedException extends RuntimeException {
    /**
     * The cause's message is copied so logs show it without unwrapping.
     */
    public NonRunAsRelatedException(final Exception cause) {
      super(cause.getMessage(), cause);
    }
  }
}
