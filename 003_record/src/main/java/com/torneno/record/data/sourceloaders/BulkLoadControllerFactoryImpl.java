/*
 * Builds a new bulk load controller on each call from dependencies held for the life of the
 * factory. The overload without ids returns a SequentialBulkLoadController, and the overload with
 * a set of ids returns a ByIdBulkLoadController restricted to those ids. Both receive the caller's
 * replica operation support and write service supplier together with the shared dependencies. Both
 * also receive a supplier that creates a new fixed pool of two threads each time it is called, so
 * this factory creates no threads itself.
 */
package com.torneno.record.data.sourceloaders;

import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.SyncDiskSpaceChecker;
import com.torneno.record.data.recordloaders.ads.RecordAdsExceptionTranslator;
import com.torneno.record.data.write.AdsWriteServiceSupplier;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.replicaloadevent.service.ReplicaEventWriter;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventReadService;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.sources.ProvidesRecordSourceFilterEvalContext;
import com.torneno.record.sources.schedule.retry.RecordDataSyncRetryConfiguration;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.systemconnector.SourceSystemConnectorFactory;
import com.torneno.record.sources.systemconnector.SyncFilterExpressionEvaluator;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Set;
import java.util.concurrent.Executors;

public class BulkLoadControllerFactoryImpl implements BulkLoadControllerFactory {

    private final SourceDataReaderFactory sourceDataReaderFactory;
    private final SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
    private final SyncDiskSpaceChecker syncDiskSpaceChecker;
    private final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
    private final SyncConfig syncConfig;
    private final RecordDataSyncRetryConfiguration syncRetryConfig;
    private final SyncFilterExpressionEvaluator syncFilterExpressionEvaluator;
    private final ReplicaEventWriter replicaEventWriter;
    private final RecordAdsExceptionTranslator recordAdsExceptionTranslator;
    private final ReplicaLoadEventReadService replicaLoadEventReadService;
    /**
     * Passed only to the sequential controller; the by-id controller gets the ids to load in its
     * place.
     */
    private final ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext;

    /**
     * Stores each argument as given, without checks; the controllers built later share these
     * instances.
     */
    public BulkLoadControllerFactoryImpl(SourceDataReaderFactory sourceDataReaderFactory,
                                         SourceSystemConnectorFactory<?, ?> sourceSystemConnectorFactory,
                                         SourceTableUrnParser sourceTableUrnParser,
                                         RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
                                         SyncConfig syncConfig,
                                         RecordDataSyncRetryConfiguration syncRetryConfig,
                                         SyncDiskSpaceChecker syncDiskSpaceChecker,
                                         SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier,
                                         SyncFilterExpressionEvaluator syncFilterExpressionEvaluator,
                                         ReplicaEventWriter replicaEventWriter,
                                         RecordAdsExceptionTranslator recordAdsExceptionTranslator,
                                         ReplicaLoadEventReadService replicaLoadEventReadService,
                                         ProvidesRecordSourceFilterEvalContext providesRecordSourceFilterEvalContext) {
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.sourceSystemConnectorFactory = sourceSystemConnectorFactory;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
        this.syncDiskSpaceChecker = syncDiskSpaceChecker;
        this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
        this.syncConfig = syncConfig;
        this.syncRetryConfig = syncRetryConfig;
        this.syncFilterExpressionEvaluator = syncFilterExpressionEvaluator;
        this.replicaEventWriter = replicaEventWriter;
        this.recordAdsExceptionTranslator = recordAdsExceptionTranslator;
        this.replicaLoadEventReadService = replicaLoadEventReadService;
        this.providesRecordSourceFilterEvalContext = providesRecordSourceFilterEvalContext;
    }

    @Override
    public BulkLoadController get(
            RecordReplicaLoadOperationSupport replicaOperationSupport, AdsWriteServiceSupplier writeServiceSupplier) {
        // Arguments are positional and follow this controller's constructor order, which differs
        // from the order of this factory's constructor, so reordering either side must be done
        // together.
        return new SequentialBulkLoadController(
                sourceDataReaderFactory,
                sourceSystemConnectorFactory,
                sourceTableUrnParser,
                replicaOperationSupport,
                syncConfig,
                syncRetryConfig,
                recordReplicaLoadMetricsLogger,
                syncDiskSpaceChecker,
                syncedRecordTypeValidationSupplier,
                syncFilterExpressionEvaluator,
                replicaEventWriter,
                recordAdsExceptionTranslator,
                replicaLoadEventReadService,
                providesRecordSourceFilterEvalContext,
                writeServiceSupplier,
                () -> Executors.newFixedThreadPool(2)
        );
    }

    @Override
    public BulkLoadController get(
            RecordReplicaLoadOperationSupport replicaOperationSupport, Set<Object> idsToLoad,
            AdsWriteServiceSupplier writeServiceSupplier) {
        // Same dependencies as the sequential controller up to the replica load event read
        // service, then the ids in place of the filter evaluation context, then the write service
        // supplier and the thread pool supplier.
        return new ByIdBulkLoadController(
                sourceDataReaderFactory,
                sourceSystemConnectorFactory,
                sourceTableUrnParser,
                replicaOperationSupport,
                syncConfig,
                syncRetryConfig,
                recordReplicaLoadMetricsLogger,
                syncDiskSpaceChecker,
                syncedRecordTypeValidationSupplier,
                syncFilterExpressionEvaluator,
                replicaEventWriter,
                recordAdsExceptionTranslator,
                replicaLoadEventReadService,
                idsToLoad,
                writeServiceSupplier,
                () -> Executors.newFixedThreadPool(2)
        );
    }
}
