/*
 * Declares the RecordsReplica schema by its uuid and name, with an empty JSON schema and an
 * ordered migration path whose last key is the latest version. The path is built once, in the
 * constructor, under admin rights. run clears the bulk-load flag and runs the migrations as admin.
 * It then enqueues a bulk load of every replica-enabled record type, but only if
 * requestBulkLoadOfAllRecordTypes was called while that run was in progress.
 */
package com.torneno.record.replicamigration;

import com.appian.data.client.DataClient;
import com.appian.data.client.DataClientSingletonSupplier;
import com.appian.data.migration.AdsInitialization;
import com.appian.data.migration.AdsMigration;
import com.appian.data.migration.AdsSchema;
import com.appian.data.migration.InitialMigration;
import com.appian.data.migration.SchemaResult;
import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.service.RecordRelationshipLookup;
import com.torneno.record.service.BulkLoadEnqueuerService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaMetadataService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.quartz.AdsJoinIndicesHelper;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ADS schema for the RecordsReplica schema and its migration path.
 */
public class RecordsReplicaSchema extends AdsSchema {

  private static final Logger LOG = Logger.getLogger(RecordsReplicaSchema.class);

  private static final String SCHEMA_UUID = "4e9a634e-880c-4806-88db-7fc6d1c5df2e";

  static final String SCHEMA_NAME = "RecordsReplica";
  private static final int NUM_CONCURRENT_BULK_LOADS = 10;
  private static final int BULK_LOAD_MAX_WAIT_SECS = 60 * 60;

  private final ReplicatedRecordTypeLookup recordTypeLookup;
  private final ReplicaMetadataService replicaMetadataService;
  private final BulkLoadEnqueuerService bulkLoadEnqueuerService;
  private final SpringSecurityContext springSecurityContext;
  private final AdsJoinIndicesHelper adsJoinIndicesHelper;
  private final RecordRelationshipLookup recordRelationshipLookup;
  private final ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory;
  /**
   * ImmutableMap keeps insertion order, so the last key put is the one getLatestVersion reports.
   */
  final ImmutableMap<String, AdsMigration> migrationPath;

  /**
   * The flag is reset at the start of each run, so a request made before run is discarded; only a
   * request made during the run triggers bulk loads.
   */
  private boolean isBulkLoadNeededForAllRecordTypes;

  public RecordsReplicaSchema(
      DataClientSingletonSupplier dataClientSupplier,
      ReplicatedRecordTypeLookup recordTypeLookup,
      ReplicaMetadataService replicaMetadataService,
      BulkLoadEnqueuerService bulkLoadEnqueuerService,
      SpringSecurityContext springSecurityContext,
      AdsJoinIndicesHelper adsJoinIndicesHelper,
      RecordRelationshipLookup recordRelationshipLookup,
      ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory
  ) {
    super(dataClientSupplier.get());
    this.recordTypeLookup = recordTypeLookup;
    this.replicaMetadataService = replicaMetadataService;
    this.bulkLoadEnqueuerService = bulkLoadEnqueuerService;
    this.springSecurityContext = springSecurityContext;
    this.adsJoinIndicesHelper = adsJoinIndicesHelper;
    this.recordRelationshipLookup = recordRelationshipLookup;

    this.migrationPath = springSecurityContext.runAsAdmin(() -> buildMigrationPath(dataClientSupplier.get()));
    this.replicaLoadContextBuilderFactory = replicaLoadContextBuilderFactory;
  }

  private ImmutableMap<String, AdsMigration> buildMigrationPath(DataClient dataClient) {
      // The two addNames keys hold separate instances of the same migration with the same
      // settings. Because it skips items that already have names, the second instance only names
      // what the first left unnamed.
      return ImmutableMap
          .<String, AdsMigration>builder()
          .put("2020_02_21_initial", new InitialMigration())
          .put("2021_08_17_addNames",
              new AddRecordNamesToAdsMigration(recordTypeLookup,
                  replicaMetadataService,
                  AddRecordNamesToAdsMigration.DEFAULT_MAX_ROWS_PER_WRITE))
          .put("2021_08_25_addNames2", new AddRecordNamesToAdsMigration(recordTypeLookup,
              replicaMetadataService,
              AddRecordNamesToAdsMigration.DEFAULT_MAX_ROWS_PER_WRITE))
          .put("2022_10_25_joinIndexUuid",
              new AddRecordUuidToJoinIndexMigration(adsJoinIndicesHelper,
                  recordRelationshipLookup, recordTypeLookup))
          .build();
  }

  /**
   * Marks that all replica-enabled record types should be bulk loaded after the schema run
   * completes.
   */
  void requestBulkLoadOfAllRecordTypes() {
      this.isBulkLoadNeededForAllRecordTypes = true;
  }

  @Override
  public SchemaResult run() {
      this.isBulkLoadNeededForAllRecordTypes = false;
    return springSecurityContext.runAsAdmin(
        () -> {
            // Bulk loading starts only after super.run() has produced its result and passed
            // throwIfException.
            SchemaResult schemaResult = super.run().throwIfException();

            if (this.isBulkLoadNeededForAllRecordTypes) {
                // The record types are fetched after the migrations finish, so types that became
                // replica-enabled during them are included.
                performBulkLoads(this.recordTypeLookup.getAllReplicaEnabled());
            }

            return schemaResult;
        }
    );
  }

  void performBulkLoads(List<SupportsReadOnlyReplicatedRecordType> recordTypes) {
    // An empty list enqueues nothing. Otherwise all types go in one call, with a fresh load
    // context whose cause is MANUAL_REQUEST.
    if (!recordTypes.isEmpty()) {
        bulkLoadEnqueuerService.loadAllRecordTypesWithObservers(recordTypes,
            replicaLoadContextBuilderFactory.create()
                .cause(ReplicaLoadCause.MANUAL_REQUEST)
                .build());
    }
  }

  @Override
  public String getSchemaUuid() {
    return SCHEMA_UUID;
  }

  @Override
  public String getSchemaName() {
    return SCHEMA_NAME;
  }

  @Override
  public InputStream getJsonSchema() {
    // Each call returns a new stream over an empty JSON array encoded as UTF-8.
    return new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public InputStream getSchemaAliases() {
    // No aliases are supplied, and below, no initialization either; both methods return null.
    return null;
  }

  @Override
  public AdsInitialization getInitialization() {
    return null;
  }

  @Override
  public ImmutableMap<String, AdsMigration> getMigrationPath() {
    return migrationPath;
  }

  @Override
  public String getLatestVersion() {
    // Iterables.getLast on the ordered key set yields the final key put, which is the join index
    // migration's key.
    return Iterables.getLast(getMigrationPath().keySet());
  }
}
