/*
 * Loads a synced record type's source data into a new shadow replica in ADS, and later promotes
 * that replica and builds relationship join indices. loadRecordDataToReplica drives the load. It
 * validates the configuration and creates the schema, either by a direct write or through BINGE.
 * It then builds ReplicaMetadata from the uuids resolved for the schema's negative placeholder ids
 * and runs the bulk load. Between steps it signals each phase to RecordReplicaLoadPhaseManager.
 * activateReplicaInAds works on a single ADS branch: it moves stable attribute and view names from
 * old objects to the new ones, writes the security policy, marks the schema objects LIVE and then
 * merges the branch. createRelationshipJoinIndices writes join indices keyed by those stable names
 * and logs failures instead of throwing them.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsUserInputException;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.appian.data.client.TxResult;
import com.appian.data.client.Write;
import com.appian.data.client.binge.api.BingeClient;
import com.appian.data.client.binge.api.BingeInitResult;
import com.appian.data.client.binge.api.BingeOperation;
import com.torneno.ads.core.schema.AdsViewUtil;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.configuration.RecordsFeatureToggle;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.RecordReplicaLoadPhaseManager;
import com.torneno.record.data.recordloaders.RecordTypeDataLoader;
import com.torneno.record.data.recordloaders.RecordTypeIdLoader;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.data.recordloaders.ReplicaLoadResultFactory;
import com.torneno.record.data.recordloaders.SyncSchemaHelper;
import com.torneno.record.data.sourceloaders.BulkLoadController;
import com.torneno.record.data.sourceloaders.BulkLoadControllerFactory;
import com.torneno.record.data.sourceloaders.SourceLoadResult;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReadOnlyReplicaMetadata;
import com.torneno.record.domain.RecordReplicaAttributesMetadata;
import com.torneno.record.domain.ReplicaAttributesMetadata;
import com.torneno.record.domain.ReplicaMetadata;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricTimer;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.metrics.RecordReplicaLoadMetricsName;
import com.torneno.record.query.AdsRecordQueryUtils;
import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityService;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.service.RecordRelationshipCfgService;
import com.torneno.record.replica.RecordReplicaStatus;
import com.torneno.record.replica.RecordReplicaSystemAttributes;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaupdate.LogRyowVsBulk;
import com.torneno.record.service.ReplicaMetadataFactory;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.quartz.AdsJoinIndicesHelper;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.types.ads.AttrRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Holds only injected collaborators; each load passes its own record type, metadata and load event
 * through method arguments rather than storing them on the instance.
 */
public class RecordTypeAdsLoader implements RecordTypeDataLoader {

  private static final Logger LOG = Logger.getLogger(RecordTypeAdsLoader.class);

  private final DataClient dataClient;
  private final BulkLoadControllerFactory bulkLoadControllerFactory;
  private final RecordsFeatureToggle recordsFeatureToggle;
  private final RecordLevelSecurityService recordLevelSecurityService;
  private final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
  private final RecordReplicaLoadMetricsLogger metricsLogger;
  private final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  private final SyncSchemaHelper syncSchemaHelper;
  private final RecordTypeIdLoader recordTypeIdLoader;
  private final RecordReplicaLoadPhaseManager recordReplicaLoadPhaseManager;
  private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;
  /**
   * Supplies the phase-change updates that getSchemaDescriptors appends when concurrent load and
   * RYOW handling is toggled on.
   */
  private final DetectLoadRunningEntityHelper detectLoadRunningEntityHelper;
  private final ReplicaMetadataService replicaMetadataService;
  private final ReplicaMetadataFactory replicaMetadataFactory;
  private final ReplicatedRecordTypeLookup replicatedRecordTypeLookup;
  private final RecordRelationshipCfgService recordRelationshipCfgService;
  /**
   * Used both to start a BINGE with the schema descriptors and to obtain the BingeOperation that
   * the load operation support writes through.
   */
  private final BingeClient bingeClient;
  /**
   * Used only by the join index methods, to pick qualifying relationships and to build and write
   * each index.
   */
  private AdsJoinIndicesHelper adsJoinIndicesHelper;
  private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
  /**
   * Read only when logging sync limit metrics after the batch load.
   */
  private final SyncConfig syncConfig;

  public RecordTypeAdsLoader(DataClient dataClient,
                             BulkLoadControllerFactory bulkLoadControllerFactory,
                             RecordLevelSecurityService recordLevelSecurityService,
                             SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
                             RecordReplicaLoadMetricsLogger metricsLogger,
                             CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
                             SyncSchemaHelper syncSchemaHelper,
                             RecordTypeIdLoader recordTypeIdLoader,
                             RecordReplicaLoadPhaseManager recordReplicaLoadPhaseManager,
                             RecordsFeatureToggle recordsFeatureToggle,
                             RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory,
                             DetectLoadRunningEntityHelper detectLoadRunningEntityHelper,
                             ReplicaMetadataService replicaMetadataService,
                             ReplicaMetadataFactory replicaMetadataFactory,
                             ReplicatedRecordTypeLookup replicatedRecordTypeLookup,
                             AdsJoinIndicesHelper adsJoinIndicesHelper,
                             RecordRelationshipCfgService recordRelationshipCfgService,
                             RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                             BingeClient bingeClient,
                             SyncConfig syncConfig) {
    this.dataClient = dataClient;
    this.bulkLoadControllerFactory = bulkLoadControllerFactory;
    this.recordLevelSecurityService = recordLevelSecurityService;
    this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
    this.metricsLogger = metricsLogger;
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.syncSchemaHelper = syncSchemaHelper;
    this.recordTypeIdLoader = recordTypeIdLoader;
    this.recordReplicaLoadPhaseManager = recordReplicaLoadPhaseManager;
    this.recordsFeatureToggle = recordsFeatureToggle;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
    this.detectLoadRunningEntityHelper = detectLoadRunningEntityHelper;
    this.replicaMetadataService = replicaMetadataService;
    this.replicaMetadataFactory = replicaMetadataFactory;
    this.replicatedRecordTypeLookup = replicatedRecordTypeLookup;
    this.adsJoinIndicesHelper = adsJoinIndicesHelper;
    this.recordRelationshipCfgService = recordRelationshipCfgService;
    this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
    this.bingeClient = bingeClient;
    this.syncConfig = syncConfig;
  }

  /**
   * Non-BINGE path: sends every descriptor in one dataClient.write, timed as CREATE_ADS_ATTRS, and
   * returns the TxResult that createReplicaMetadata later reads the resolved uuids from.
   */
  TxResult adsPreLoadSetup(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadEvent loadEvent)
      throws RecordDataLoaderException {
    List<Object> schemaDescriptors = getSchemaDescriptors(recordTypeDefinition, loadEvent);

    return metricsLogger.time(RecordReplicaLoadMetricsName.CREATE_ADS_ATTRS,
        recordTypeDefinition.getUuid(),
        () -> dataClient.write(schemaDescriptors));
  }

  /**
   * BINGE path: builds the same descriptors as adsPreLoadSetup but hands them to initBinge, whose
   * result carries both the TxResult and the BINGE id the load needs later.
   */
  BingeInitResult adsPreLoadBingeSetup(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadEvent loadEvent)
      throws RecordDataLoaderException {
    if (LogRyowVsBulk.doLog()) {
      LogRyowVsBulk.log("Preparing schema updates for BINGE load");
    }
    List<Object> schemaDescriptors = getSchemaDescriptors(recordTypeDefinition, loadEvent);

    return metricsLogger.time(RecordReplicaLoadMetricsName.CREATE_ADS_ATTRS,
        recordTypeDefinition.getUuid(),
        () -> bingeClient.initBinge(schemaDescriptors));
  }

  /**
   * The base attribute and view config is built first, keyed by the load event id, and the extra
   * updates are appended to that same list, so the list returned by createAttributeAndViewConfig
   * must accept additions.
   */
  private List<Object> getSchemaDescriptors(SupportsReadOnlyReplicatedRecordType recordTypeDefinition, ReplicaLoadEvent loadEvent) {
    List<Object> schemaDescriptors = syncSchemaHelper.createAttributeAndViewConfig(recordTypeDefinition, loadEvent.getId());
    if (recordsFeatureToggle.isHandleConcurrentLoadAndRyowEnabled()) {
      syncSchemaHelper.appendUpdateForCreateUpdatedPrimaryKeysAttribute(schemaDescriptors, recordTypeDefinition, loadEvent.getId());

      // The phase-change updates come from the metadata stored before this load, not from the
      // shadow replica, which does not exist yet.
      ReadOnlyReplicaMetadata metadata = replicaMetadataService.getReplicaMetadata(recordTypeDefinition.getUuid());
      List<Object> phaseChangeUpdates = detectLoadRunningEntityHelper.makeUpdatesForSignalPhaseChange(metadata);
      if (LogRyowVsBulk.doLog()) {
        LogRyowVsBulk.log("adsPreLoadSetup phaseChangeUpdates: ", phaseChangeUpdates);
      }
      schemaDescriptors.addAll(phaseChangeUpdates);
    }
    return schemaDescriptors;
  }

  /**
   * Turns the schema write result into metadata for the shadow replica. It maps each stored field,
   * the isLive attribute and the view to the uuids that ADS assigned to their negative placeholder
   * ids. It then signals the load start before returning.
   */
  @VisibleForTesting
  public ReplicaMetadata createReplicaMetadata(TxResult schemaCreationResult,
                                                SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {

    // Query-time custom fields are dropped because they get no stored attribute; the same filter
    // is applied in loadRecordDataToReplicaWithExceptions, so both see the same field count.
    List<ReadOnlyRecordSourceField> fields = recordTypeDefinition.getRecordFieldsReadOnly()
        .stream().filter(field -> !AdsRecordQueryUtils.isQueryTimeCustomField(field)).collect(Collectors.toList());
    ReplicaAttributesMetadata replicaAttributesMetadata = new RecordReplicaAttributesMetadata(fields.size());
    // Field i's placeholder is FIELD_ATTR_FIRST_NEGATIVE_ID - i, so with first id F the third
    // stored field (i = 2) resolves F - 2. This only lines up if SyncSchemaHelper numbered the
    // attributes in the same field order.
    for (int i = 0; i < fields.size(); i++) {
      ReadOnlyRecordSourceField field = fields.get(i);
      replicaAttributesMetadata.addRecordFieldAdsMetadata(
          field.getUuid(),
          schemaCreationResult.getResolvedUuid(SyncSchemaHelper.FIELD_ATTR_FIRST_NEGATIVE_ID - i),
          field.getIsRecordId()
      );
    }
    String isLiveAttributeUuid = schemaCreationResult.getResolvedUuid(SyncSchemaHelper.IS_LIVE_ATTR_NEGATIVE_ID);
    replicaAttributesMetadata.setIsLiveAdsAttributeUuid(isLiveAttributeUuid);
    ReplicaMetadata shadowReplicaMetadata = replicaMetadataFactory.newReplicaMetadata(recordTypeDefinition.getId(),
                                                                                      recordTypeDefinition.getUuid());
    shadowReplicaMetadata.setAttributesMetadata(replicaAttributesMetadata);
    shadowReplicaMetadata.setReplicaViewUuid(schemaCreationResult.getResolvedUuid(SyncSchemaHelper.VIEW_NEGATIVE_ID));
    // The phase manager receives the write result as well as the metadata, and is told before the
    // metadata is handed back to the load.
    recordReplicaLoadPhaseManager.signalLoadStart(shadowReplicaMetadata, schemaCreationResult);
    return shadowReplicaMetadata;
  }

  /**
   * Promotes the newly loaded replica. The record type is re-read by uuid so the security
   * descriptors reflect its current definition, and a failed lookup becomes RECORD_TYPE_NOT_FOUND.
   */
  @Override
  public void activateReplicaInAds(ReplicaMetadata newReplicaMetadata, ReadOnlyReplicaMetadata oldReplicaMetadata,
                                   SupportsReadOnlyReplicatedRecordType recordType, Long replicaLoadEventId) {

    SupportsReadOnlyReplicatedRecordType updatedRecordType = null;


    try {
      updatedRecordType = replicatedRecordTypeLookup.getByUuid_readOnly(recordType.getUuid());
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      LOG.error(String.format("Error getting the updated record type: [uuid=%s]", recordType.getUuid()), e);
      throw new AppianRuntimeException(ErrorCode.RECORD_TYPE_NOT_FOUND, recordType.getUuid());
    }
    // Descriptors are built from the new replica's isLive attribute before the branch is created.
    List<Object> recordLevelSecurityDescriptors = getRecordLevelSecurityDescriptors(newReplicaMetadata, updatedRecordType, replicaLoadEventId);

    // Renaming, the security policy and the LIVE status are all written to this branch and become
    // visible together at mergeBranch; an exception in any step skips the merge here.
    long branchId = dataClient.createBranch();
    // Stable names are moved first, then the policy is written, and its uuid is passed on so the
    // LIVE marking is computed with it set.
    updateStableIdentifiers(newReplicaMetadata, oldReplicaMetadata, branchId);
    String securityPolicyUuid = recordLevelSecurityService.writeRecordViewerSecurityPolicy(recordLevelSecurityDescriptors, branchId);
    updateIsLiveAttr(newReplicaMetadata, branchId, securityPolicyUuid);
    dataClient.mergeBranch(branchId);

    // The policy uuid is copied onto the caller's metadata only after the merge, and only when a
    // policy was written.
    if (securityPolicyUuid != null) {
      newReplicaMetadata.setSecurityPolicyUuid(securityPolicyUuid);
    }
  }

  /**
   * Returns an empty list when there is no metadata or no attributes metadata. Otherwise it
   * delegates to the security service with the replica's isLive attribute uuid and the load event
   * id.
   */
  private List<Object> getRecordLevelSecurityDescriptors(ReadOnlyReplicaMetadata replicaMetadata, SupportsReadOnlyReplicatedRecordType recordType, Long replicaLoadEventId) {
    if (replicaMetadata == null || replicaMetadata.getAttributesMetadataAsPojoReadOnly() == null) {
      return Collections.emptyList();
    }
    return recordLevelSecurityService.getRecordLevelSecurityPolicyDescriptors(
            recordType,
            replicaMetadata.getAttributesMetadataAsPojoReadOnly().getIsLiveAdsAttributeUuid(),
            replicaLoadEventId);
  }

  // Mark every schema object of the new replica as live
  @VisibleForTesting
  void updateIsLiveAttr(ReadOnlyReplicaMetadata newMetadata, long branchId, String securityPolicyUuid) {
    // With no new metadata there is nothing to mark, so no write is sent to the branch.
    if (newMetadata == null) {
      return;
    }
    // Works on an editable copy so the caller's metadata is not changed here; the policy uuid set
    // on the copy is present when getAllSchemaObjectUuids is computed.
    ReplicaMetadata metadataWithSecPolicyUuid = newMetadata.createEditableCopy();
    if (securityPolicyUuid != null) {
      metadataWithSecPolicyUuid.setSecurityPolicyUuid(securityPolicyUuid);
    }

    // Each uuid becomes one row addressed by uuid that sets the STATUS system attribute to LIVE,
    // and all rows go in a single branch write.
    List<Object> txData = metadataWithSecPolicyUuid.getAllSchemaObjectUuids().stream()
        .map(adsUuid ->
                 ImmutableMap.of("id", ImmutableMap.of("uuid", adsUuid),
                                 RecordReplicaSystemAttributes.STATUS.getUuid(),
                                 RecordReplicaStatus.LIVE.toString()
                 ))
        .collect(Collectors.toList());

    dataClient.write(txData, ImmutableMap.of("branchId", branchId));
  }

  /**
   * Clearing runs before writing so the stable names held by other objects are released before the
   * new objects take them. An AdsUserInputException from either step is wrapped, with the record
   * type uuid, into RecordDataLoaderException.
   */
  @VisibleForTesting
  void updateStableIdentifiers(ReadOnlyReplicaMetadata newMetadata, ReadOnlyReplicaMetadata oldMetadata, long branchId) {
    try {
      clearIdentifiersForOldAttrs(newMetadata, oldMetadata, branchId);
      writeIdentifiersToNewAttrs(newMetadata, branchId);
    } catch (AdsUserInputException e) {
      String errorMessage = String.format("Error while updating stable attributes during sync for record type [uuid:%s]", newMetadata.getRecordTypeUuid());
      throw new RecordDataLoaderException(errorMessage, e);
    }
  }


  // Clear the stable names held by other attributes and views so they can be given to the new replica.
  // Attribute names are cleared for
  // 1. attributes already holding the stable identifiers
  // 2. attributes contained in the old replicaMetadata
  // 3. the view of the old replica and any view holding the stable view name.
  private void clearIdentifiersForOldAttrs(ReadOnlyReplicaMetadata newMetadata, ReadOnlyReplicaMetadata oldMetadata, long branchId) {
    List<String> existingAttrsWithStableIdentifiers = getExistingAttrsWithStableIdentifiers(newMetadata);
    // The clear write is skipped when no attribute currently holds any of the stable names.
    if (!existingAttrsWithStableIdentifiers.isEmpty()) {
      clearAttrNamesForAttrUuids(existingAttrsWithStableIdentifiers, branchId);
    }
    // The old replica's objects are only cleared when the service still considers that replica
    // valid; a null or invalid old replica is left as is.
    if (oldMetadata != null && replicaMetadataService.isReplicaValid(oldMetadata)) {
      List<String> adsUuidsToClear = new ArrayList<>();
      if (oldMetadata.getAttributesMetadataAsPojoReadOnly() != null) {
        adsUuidsToClear.addAll(oldMetadata.getAttributesMetadataAsPojoReadOnly().getAllAdsUuids());
      }
      // The old view is cleared by its own upsert, separately from the attribute rows collected
      // below.
      if (!Strings.isNullOrEmpty(oldMetadata.getReplicaViewUuid())) {
        clearOldViewNameForUuid(oldMetadata.getReplicaViewUuid(), branchId);
      }

      // Only clear the old attributes that still exist
      if (!adsUuidsToClear.isEmpty()) {
        List<String> existingAdsUuids = getExistingAdsUuids(adsUuidsToClear);
        clearAttrNamesForAttrUuids(existingAdsUuids, branchId);
      }
    }

    // Clear the view name from any existing view that holds the stable view name we want to use
    String existingViewUuid = AdsViewUtil.getViewUuidFromViewName(dataClient,
                                                                  SyncSchemaHelper.qualifiedAdsViewName(newMetadata.getRecordTypeUuid()),
                                                                  branchId
    );
    if (existingViewUuid != null) {
      clearOldViewNameForUuid(existingViewUuid, branchId);
    }
  }

  /**
   * Upserts the view row by uuid with viewName set to null. Failures are logged at debug level and
   * rethrown unchanged, so updateStableIdentifiers can wrap them.
   */
  private void clearOldViewNameForUuid(String viewUuid, long branchId) {
    try {
      dataClient.write(
          Write.of()
              .add(Write.Row.upsertBy(viewUuid)
              .add("viewName", null)),
          ImmutableMap.of("branchId", branchId));
    } catch (AdsUserInputException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Unable to clear viewName for view: %s", viewUuid), e);
      }
      throw e;
    }
  }

  // Getting all attributes that match the stable names we want to use for any of the attributes we need
  @VisibleForTesting
  List<String> getExistingAttrsWithStableIdentifiers(ReadOnlyReplicaMetadata replicaMetadata) {
    String recordTypeUuid = replicaMetadata.getRecordTypeUuid();
    ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = replicaMetadata.getAttributesMetadataAsPojoReadOnly();

    List<String> stableIdentifiers = attributesMetadata
        .getRecordFieldAdsMetadataListReadOnly()
        .stream()
        .map(fieldAdsMetadata -> SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeUuid, fieldAdsMetadata.getFieldUuid()))
        .collect(Collectors.toList());
    stableIdentifiers.add(SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeUuid, "_isLive"));

    List<Map<String, Object>> attrsWithMatchingNames = dataClient.query(Query.searchSpace("attrName")
                                                                            .project("uuid")
                                                                            .filter(Query.Filter.in(AttrRef.of("attrName"), stableIdentifiers)));

    // Only the uuid is projected, so each result row is read for that single key.
    return attrsWithMatchingNames.stream()
        .map(attr -> attr.get("uuid").toString())
        .collect(Collectors.toList());
  }

  /**
   * Queries the Attribute search space for the given uuids and returns only those found, so
   * attributes that were already deleted are left out of the clear write.
   */
  List<String> getExistingAdsUuids(List<String> adsUuids) {
    List<Map<String, Object>> existingUuids = dataClient.query(Query.searchSpace("Attribute")
                                                                   .project("uuid")
                                                                   .filter(Query.Filter.in(AttrRef.of("uuid"), adsUuids)));
    return existingUuids.stream()
        .map(attr -> attr.get("uuid").toString())
        .collect(Collectors.toList());
  }

  /**
   * Writes one row per uuid that sets attrName to null, all in a single branch write. Failures are
   * logged at debug level and rethrown.
   */
  @VisibleForTesting
  void clearAttrNamesForAttrUuids(Collection<String> adsUuidsToClear, long branchId) {
    List<Object> txData = adsUuidsToClear.stream()
        .map(
          adsUuid -> {
            // A HashMap is used here because Guava's ImmutableMap rejects null values, and the row
            // needs attrName mapped to null.
            Map<String, Object> map = Maps.newHashMap();
            map.put("id", ImmutableMap.of("uuid", adsUuid));
            map.put("attrName", null);
            return map;
          })
        .collect(Collectors.toList());
    try {
      dataClient.write(txData, ImmutableMap.of("branchId", branchId));
    } catch (AdsUserInputException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Unable to clear attrNames for attributes: %s", adsUuidsToClear), e);
      }
      throw e;
    }
  }

  /**
   * Assigns the stable names to the new replica. Each field attribute is named from its field
   * uuid, the isLive attribute gets the "_isLive" suffix, and the replica view gets the qualified
   * view name. All of it goes in one branch write, whose failures are logged at debug level and
   * rethrown.
   */
  private void writeIdentifiersToNewAttrs(ReadOnlyReplicaMetadata newMetadata, long branchId) {
    String recordTypeUuid = newMetadata.getRecordTypeUuid();
    ReadOnlyRecordReplicaAttributesMetadata attributesMetadata = newMetadata.getAttributesMetadataAsPojoReadOnly();

    List<Object> txData = attributesMetadata.getRecordFieldAdsMetadataListReadOnly()
        .stream()
        .map(fieldAdsMetadata -> updateAttrNameTxData(
                 recordTypeUuid,
                 fieldAdsMetadata.getAdsAttributeUuid(),
                 fieldAdsMetadata.getFieldUuid()))
        .collect(Collectors.toList());

    txData.add(
        updateAttrNameTxData(recordTypeUuid,
                             attributesMetadata.getIsLiveAdsAttributeUuid(),
                             "_isLive"));


    // This view name is the one clearIdentifiersForOldAttrs looks up to free, so the two must use
    // the same qualifiedAdsViewName call.
    txData.add(ImmutableMap.of("id", ImmutableMap.of("uuid", newMetadata.getReplicaViewUuid()),
                               "viewName",
                               SyncSchemaHelper.qualifiedAdsViewName(recordTypeUuid)));

    try {
      dataClient.write(txData, ImmutableMap.of("branchId", branchId));
    } catch (AdsUserInputException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Unable to write attrNames for txData: %s", txData), e);
      }
      throw e;
    }
  }

  /**
   * Builds one row that renames the attribute with the given uuid to the record type's qualified
   * name for the suffix.
   */
  private Map<String, Object> updateAttrNameTxData(String recordTypeUuid, String attrUuid, String attrNameSuffix) {
    return ImmutableMap.of("id", ImmutableMap.of("uuid", attrUuid),
                           "attrName", SyncSchemaHelper.qualifiedAdsAttributeName(recordTypeUuid, attrNameSuffix));
  }

  /**
   * Runs a full load into a new shadow replica. Any exception, including a failed configuration
   * check, is translated and returned as an interrupted result rather than thrown. That result
   * carries the shadow metadata, which is still null if the failure came before
   * createReplicaMetadata.
   */
  public ReplicaLoadResult loadRecordDataToReplica(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                   ReadOnlyReplicaMetadata preLoadReplicaMetadata,
                                                   ReplicaLoadContext replicaLoadContext,
                                                   ReplicaLoadEvent loadEvent) {
    ReplicaMetadata shadowReplicaMetadata = null;
    try {
      syncedRecordTypeValidationSupplier.getRecordReplicaConfigurationComparator(recordTypeDefinition)
          .validateReplicaConfigurationIsCurrent(recordTypeDefinition, replicaLoadContext);

      // In the non-BINGE path bingeOperation stays null and bingeId stays empty; the load only
      // reads them when useBinge is true.
      BingeOperation bingeOperation = null;
      TxResult schemaCreationResult;
      String bingeId = "";
      if (replicaLoadContext.useBinge()) {
        BingeInitResult bingeInitResult = adsPreLoadBingeSetup(recordTypeDefinition, loadEvent);
        schemaCreationResult = bingeInitResult.getTxResult();
        bingeId = bingeInitResult.getId();
        bingeOperation = bingeClient.bingeFrom(bingeId);
      } else {
        schemaCreationResult = adsPreLoadSetup(recordTypeDefinition, loadEvent);
      }

      // The setup-phase timer starts once the schema exists and is handed to
      // signalEndOfSchemaCreation along with both metadata objects.
      RecordReplicaLoadMetricTimer setupPhaseMetadataTimer = new RecordReplicaLoadMetricTimer(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_SETUP_PHASE);
      metricsLogger.startMetadataOutOfSyncTimer(setupPhaseMetadataTimer);

      shadowReplicaMetadata = createReplicaMetadata(schemaCreationResult, recordTypeDefinition);
      recordReplicaLoadPhaseManager.signalEndOfSchemaCreation(preLoadReplicaMetadata, shadowReplicaMetadata, setupPhaseMetadataTimer);

      ReplicaLoadResult replicaLoadResult = loadRecordDataToReplicaWithExceptions(recordTypeDefinition, preLoadReplicaMetadata, shadowReplicaMetadata,
          replicaLoadContext, loadEvent, bingeOperation, bingeId);

      // After the batches finish, updated primary keys are processed against the shadow replica,
      // and that phase end is signalled last.
      recordReplicaLoadPhaseManager.signalEndOfLoadingBatches(preLoadReplicaMetadata, shadowReplicaMetadata);

      recordTypeIdLoader.processUpdatedPrimaryKeys(shadowReplicaMetadata, recordTypeDefinition, replicaLoadContext);

      // The processing-phase timer is created just before the final signal and attached to the
      // result rather than being started here.
      RecordReplicaLoadMetricTimer processingPhaseMetadataTimer = new RecordReplicaLoadMetricTimer(RecordReplicaLoadMetricsName.METADATA_OUT_OF_SYNC_DURATION_PROCESSING_PHASE);
      recordReplicaLoadPhaseManager.signalEndOfLoadingUpdatedPrimaryKeys(shadowReplicaMetadata);

      replicaLoadResult.setRecordReplicaLoadMetricTimer(processingPhaseMetadataTimer);

      return replicaLoadResult;
    } catch (Exception e) {
      return ReplicaLoadResultFactory.asInterrupted(recordAdsExceptionTranslator.translateException(e, recordTypeDefinition), shadowReplicaMetadata);
    }
  }

  /**
   * Does the batch load itself, timed as BATCH_LOADING_PHASE_DURATION, and returns a success
   * result. Exceptions propagate to loadRecordDataToReplica, which turns them into an interrupted
   * result.
   */
  @VisibleForTesting
  ReplicaLoadResult loadRecordDataToReplicaWithExceptions(SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
                                                          ReadOnlyReplicaMetadata preLoadReplicaMetadata,
                                                          ReadOnlyReplicaMetadata newReplicaMetadata,
                                                          ReplicaLoadContext replicaLoadContext,
                                                          ReplicaLoadEvent replicaLoadEvent,
                                                          BingeOperation bingeOperation,
                                                          String bingeId) {
    return metricsLogger.time(RecordReplicaLoadMetricsName.BATCH_LOADING_PHASE_DURATION, recordTypeDefinition.getUuid(), () -> {
      ReadOnlyRecordSource source = recordTypeDefinition.getSourceConfiguration();
      List<ReadOnlyRecordSourceField> recordFields = recordTypeDefinition.getRecordFieldsReadOnly()
          .stream().filter(field -> !AdsRecordQueryUtils.isQueryTimeCustomField(field)).collect(Collectors.toList());

      ReadOnlyRecordReplicaAttributesMetadata attributesMetadataAsPojo = newReplicaMetadata.getAttributesMetadataAsPojoReadOnly();
      CustomFieldEvaluator customFieldEvaluator = customFieldEvaluatorFactory.buildEvaluator(recordTypeDefinition.getUuid(), source);

      SourceLoadResult sourceLoadResult;
      // The operation support is picked by useBinge, with the BINGE variant also getting the
      // operation, record type and id. try-with-resources closes it before any metrics are logged.
      try (RecordReplicaLoadOperationSupport replicaOperationSupport = replicaLoadContext.useBinge()
              ? loadOperationSupportFactory.get(customFieldEvaluator, attributesMetadataAsPojo, bingeOperation, recordTypeDefinition, bingeId)
              : loadOperationSupportFactory.get(customFieldEvaluator, attributesMetadataAsPojo)) {
        BulkLoadController bulkLoadController = bulkLoadControllerFactory.get(replicaOperationSupport);
        sourceLoadResult = bulkLoadController.loadSourceDataToReplica(recordTypeDefinition, preLoadReplicaMetadata, replicaLoadContext, replicaLoadEvent, newReplicaMetadata);
      }
      int totalSourceRows = sourceLoadResult.getTotalSourceRows();
      int numRowsRead = sourceLoadResult.getSourceRowsRead();
      int numRowsWritten = sourceLoadResult.getSourceRowsWritten();
      // Cells fetched equals rows read times the number of source fields, for example 1000 rows
      // with 12 source fields gives 12000.
      int totalCellsReadFromSource = numRowsRead * source.getSourceFieldsReadOnly().size();
      // The loaded metric counts rows written times stored record fields, which excludes
      // query-time custom fields, while the fetched metric counts rows read.
      metricsLogger.logLoaded(recordTypeDefinition.getUuid(), numRowsWritten, recordFields.size(), replicaLoadContext.getReplicaLoadCause());
      metricsLogger.logFetched(recordTypeDefinition.getUuid(), numRowsRead, totalCellsReadFromSource, replicaLoadContext.getReplicaLoadCause());
      metricsLogger.logSyncLimitMetrics(recordTypeDefinition, replicaLoadContext, numRowsWritten, syncConfig, replicaLoadEvent.getUsedRollingSync());
      return ReplicaLoadResultFactory.asSuccess(newReplicaMetadata, totalSourceRows, numRowsWritten);
    });
  }

  /**
   * Two passes: relationships whose source is this record type, with the source uuid already
   * known, then relationships that target it, with the source looked up by id. Failures while
   * collecting relationships are logged rather than thrown.
   */
  public void createRelationshipJoinIndices(SupportsReadOnlyReplicatedRecordType recordType) {
    try {
      adsJoinIndicesHelper.getRelationshipsQualifiedForJoinIndices(recordType)
              .stream().forEach(relationship -> createIndexForRelationship(relationship, Optional.of(recordType.getUuid())));

      adsJoinIndicesHelper.getRelationshipsQualifiedForJoinIndices(recordRelationshipCfgService
              .getAllRelationshipsWithTargetRecordType(recordType.getUuid()))
              .stream().forEach(relationship -> createIndexForRelationship(relationship));
    }
    catch (Exception e) {
      LOG.error("Error creating new join indices", e);
    }
  }

  private void createIndexForRelationship(ReadOnlyRecordRelationship relationship) {
    createIndexForRelationship(relationship, Optional.empty());
  }

  /**
   * The index pairs the source field's and target field's qualified attribute names, the same
   * stable names writeIdentifiersToNewAttrs assigns. An error on one relationship is logged and
   * does not stop the others.
   */
  private void createIndexForRelationship(ReadOnlyRecordRelationship relationship, Optional<String> sourceRecordTypeUuidOpt) {
    try {
      String sourceRecordTypeUuid = sourceRecordTypeUuidOpt.isPresent() ? sourceRecordTypeUuidOpt.get() :
           replicatedRecordTypeLookup.getById_readOnly(relationship.getSourceRecordTypeId()).getUuid();
      String[] joinFieldAttributeArray =  adsJoinIndicesHelper.createJoinIndexAttributeArray(
            SyncSchemaHelper.qualifiedAdsAttributeName(sourceRecordTypeUuid,
            relationship.getSourceRecordTypeFieldUuid()), SyncSchemaHelper.qualifiedAdsAttributeName(relationship.getTargetRecordTypeUuid(),
            relationship.getTargetRecordTypeFieldUuid()));

      adsJoinIndicesHelper.writeJoinIndex(joinFieldAttributeArray, sourceRecordTypeUuid);
    } catch (Exception e) {
      LOG.error(String.format("Error creating join index for relationship with uuid: %s", relationship.getUuid()), e);
    }
  }

}
