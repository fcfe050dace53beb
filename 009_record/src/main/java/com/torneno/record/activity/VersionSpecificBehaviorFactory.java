/*
 * Chooses and builds the write or delete behavior for a requested activity version. First it
 * lowers the version according to feature toggles, so that newer logic runs only when every
 * earlier toggle is on. Versions 1 and 2 (write) or 1 to 3 (delete) need only the write service
 * and the metrics logger. Higher versions also get an input traversal built for the session, and
 * write versions 4 to 6 also get event validation and generation inputs. Each call reads the
 * toggles again and builds new objects.
 */
package com.torneno.record.activity;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.data.recordloaders.SyncedDataValidityHelper;
import com.torneno.record.metrics.RecordWriteMetricsLogger;
import com.torneno.record.persist.RecordWritesLog;
import com.torneno.record.service.ReplicatedRecordTypeLookup;
import com.torneno.record.service.SyncedRecordTypeValidationSupplier;
import com.torneno.record.service.mutate.RecordDeleteInputTraversal;
import com.torneno.record.service.mutate.RecordEventGenerator;
import com.torneno.record.service.mutate.RecordEventsValidator;
import com.torneno.record.service.mutate.RecordWriteInputTraversal;
import com.torneno.record.service.mutate.RecordWriteService;
import com.torneno.record.sources.schema.SyncConfig;
import com.torneno.record.sources.systemconnector.SourceDataReaderFactory;
import com.torneno.record.sources.urn.SourceTableUrnParser;

import java.util.Map;

public class VersionSpecificBehaviorFactory {

    private static final RecordWritesLog WRITES_LOG = RecordWritesLog.getInstance();

    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final SyncedDataValidityHelper syncedDataValidityHelper;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final RecordWriteService recordWriteService;

    private final RecordEventGenerator recordEventGenerator;
    private final RecordEventsValidator recordEventsValidator;
    private final FeatureToggleClient featureToggleClient;

    private final SyncConfig syncConfig;
    private final SourceDataReaderFactory sourceDataReaderFactory;
    private final SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier;
    private final RecordWriteMetricsLogger recordWriteMetricsLogger;

    public VersionSpecificBehaviorFactory(ReplicatedRecordTypeLookup recordTypeLookup,
            SyncedDataValidityHelper syncedDataValidityHelper, SourceTableUrnParser sourceTableUrnParser,
            RecordWriteService recordWriteService, RecordEventsValidator recordEventsValidator,
            RecordEventGenerator recordEventGenerator, FeatureToggleClient featureToggleClient,
            SyncConfig syncConfig, SourceDataReaderFactory sourceDataReaderFactory,
            SyncedRecordTypeValidationSupplier syncedRecordTypeValidationSupplier, RecordWriteMetricsLogger recordWriteMetricsLogger) {
        this.recordTypeLookup = recordTypeLookup;
        this.syncedDataValidityHelper = syncedDataValidityHelper;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.recordWriteService = recordWriteService;

        this.recordEventsValidator = recordEventsValidator;
        this.recordEventGenerator = recordEventGenerator;
        this.featureToggleClient = featureToggleClient;

        this.syncConfig = syncConfig;
        this.sourceDataReaderFactory = sourceDataReaderFactory;
        this.syncedRecordTypeValidationSupplier = syncedRecordTypeValidationSupplier;
        this.recordWriteMetricsLogger = recordWriteMetricsLogger;
    }

    public WriteRecordsVersionSpecificBehavior getWriteVersionSpecificBehavior(int activityVersion,
            String baseRecordTypeUuid,
            Map<String, Value<?>> eventAttributes,
            boolean captureEvents,
            Session session) {

        // The level check avoids running String.format when debug logging is off.
        if (WRITES_LOG.isDebugEnabled()) {
            WRITES_LOG.debug(String.format("Requested Write Records version %d", activityVersion));
        }

        // The parameter is replaced with the version after toggles are applied, so the switch and
        // the log line below both use that version.
        activityVersion = getWriteVersion(activityVersion);
        if (WRITES_LOG.isDebugEnabled()) {
            WRITES_LOG.debug(String.format("Using Write Records version %d", activityVersion));
        }

        final WriteRecordsVersionSpecificBehaviorBase version;
        switch (activityVersion) {
            case 1:
                version = new WriteRecordsVersion1(recordWriteService, recordWriteMetricsLogger);
                break;
            case 2:
                version = new WriteRecordsVersion2(recordWriteService, recordWriteMetricsLogger);
                break;
            case 3:
                // Each call builds a new traversal, bound to this session and to the current state
                // of the unique-key relationship toggle.
                version = new WriteRecordsVersion3(recordWriteService,
                        getWriteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordWriteMetricsLogger);
                break;
            case 4:
                // Versions 4 to 6 take the same arguments. The event-related inputs from the
                // caller are passed on only at these versions and are ignored below 4.
                version = new WriteRecordsVersion4(recordWriteService,
                        getWriteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordEventsValidator,
                        recordEventGenerator,
                        baseRecordTypeUuid,
                        eventAttributes,
                        captureEvents,
                        recordWriteMetricsLogger);
                break;
            case 5:
                version = new WriteRecordsVersion5(recordWriteService,
                        getWriteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordEventsValidator,
                        recordEventGenerator,
                        baseRecordTypeUuid,
                        eventAttributes,
                        captureEvents,
                        recordWriteMetricsLogger);
                break;
            case 6:
                version = new WriteRecordsVersion6(recordWriteService,
                        getWriteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordEventsValidator,
                        recordEventGenerator,
                        baseRecordTypeUuid,
                        eventAttributes,
                        captureEvents,
                        recordWriteMetricsLogger);
                break;
            // Reached when the lowered version is outside 1 to 6, for example 0 or 7 with all
            // toggles on. With the onlyChanges toggle off, any request, even 99, becomes 1 and
            // never reaches here.
            default:
                throw getIllegalVersionException(activityVersion);
        }
        return version;
    }

    /**
     * The flag sets whether the traversal follows unique-key and foreign-key cascading
     * relationships.
     */
    private RecordWriteInputTraversal getWriteInputTraversal(Session session,
            boolean enableUkFkCascadingRelationships) {
        return new RecordWriteInputTraversal(recordTypeLookup,
                syncedDataValidityHelper,
                sourceTableUrnParser,
                session,
                syncConfig,
                featureToggleClient,
                enableUkFkCascadingRelationships);
    }

    /**
     * The delete traversal needs the source data reader factory and the synced record type
     * validation supplier, which the write traversal does not. It does not take the feature toggle
     * client.
     */
    private RecordDeleteInputTraversal getDeleteInputTraversal(Session session,
            boolean enableUkFkCascadingRelationships) {
        return new RecordDeleteInputTraversal(recordTypeLookup,
                sourceDataReaderFactory,
                syncedDataValidityHelper,
                sourceTableUrnParser,
                session,
                syncConfig,
                syncedRecordTypeValidationSupplier,
                enableUkFkCascadingRelationships);
    }

    /**
     * Uses the same pattern as the write path, with delete-specific lowering. Only versions 4 to 6
     * get a delete traversal.
     */
    public DeleteRecordsVersionSpecificBehavior getDeleteVersionSpecificBehavior(int activityVersion,
            Session session) {
        if (WRITES_LOG.isDebugEnabled()) {
            WRITES_LOG.debug(String.format("Requested Delete Records version %d", activityVersion));
        }

        activityVersion = getDeleteVersion(activityVersion);
        if (WRITES_LOG.isDebugEnabled()) {
            WRITES_LOG.debug(String.format("Using Delete Records version %d", activityVersion));
        }

        final DeleteRecordsVersionSpecificBehavior version;
        switch (activityVersion) {
            case 1:
                version = new DeleteRecordsVersion1(recordWriteService, recordWriteMetricsLogger);
                break;
            case 2:
                version = new DeleteRecordsVersion2(recordWriteService, recordWriteMetricsLogger);
                break;
            case 3:
                version = new DeleteRecordsVersion3(recordWriteService, recordWriteMetricsLogger);
                break;
            case 4:
                version = new DeleteRecordsVersion4(recordWriteService,
                        getDeleteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordWriteMetricsLogger);
                break;
            case 5:
                version = new DeleteRecordsVersion5(recordWriteService,
                        getDeleteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordWriteMetricsLogger);
                break;
            case 6:
                version = new DeleteRecordsVersion6(recordWriteService,
                        getDeleteInputTraversal(session, isUKRelationshipSupportEnabled()),
                        recordWriteMetricsLogger);
                break;
            default:
                throw getIllegalVersionException(activityVersion);
        }
        return version;
    }

    /**
     * Write lowering is applied first, then the delete toggle. For example, a request for 5 with
     * all write toggles on but deletes off becomes 1, while a request for 3 stays 3.
     */
    private int getDeleteVersion(int activityVersion) {
        activityVersion = getWriteVersion(activityVersion);
        // Return to version 1 if related record deletes are disabled.
        if (!featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.deletes") && activityVersion >= 4) {
            activityVersion = 1;
        }
        return  activityVersion;
    }

    /**
     * Because the checks form an else-if chain, the earliest toggle that is off and applies sets
     * the cap, and toggles after it are not consulted. Each cap is below the next check's
     * threshold, so one step is enough. For example, with onlyChanges and writes on but events
     * off, a request for 6 becomes 3. A request at or below a cap passes through unchanged, and no
     * version is ever raised.
     */
    private int getWriteVersion(int activityVersion) {
        // Ensure that the feature toggles are in the correct order such that a write cannot be performed with modern
        // logic unless all of its predecessors are enabled.

        if (!featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.onlyChanges")) {
            activityVersion = 1;
        } else if (!featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.writes") && activityVersion >= 3) {
            activityVersion = 2;
        } else if (!featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.events") && activityVersion >= 4) {
            activityVersion = 3;
        } else if (!featureToggleClient.isFeatureEnabled("ae.records-data-sync.persistRecords.relatedRecords.outputIncludesAllFields") && activityVersion >= 5) {
            activityVersion = 4;
        } else if (!featureToggleClient.isFeatureEnabled("ae.records-and-persistence.persistRecords.relatedRecords.events.recordSpecificFieldValues") && activityVersion >= 6) {
            activityVersion = 5;
        }

        return activityVersion;
    }

    /**
     * The exception is returned rather than thrown so that callers can throw it. Its message names
     * this factory's class and the rejected version.
     */
    private IllegalArgumentException getIllegalVersionException(int activityVersion) {
        return new IllegalArgumentException(String.format(
                "The Version parameter must be valid when executing %s. Received: %s",
                this.getClass().getName(), activityVersion));
    }

    /**
     * The toggle is read again on each call, so a write and a delete built at different times may
     * see different values.
     */
    private boolean isUKRelationshipSupportEnabled() {
        return featureToggleClient.isFeatureEnabled("ae.records-and-persistence.persistRecords.relatedRecords.ukRelationshipSupport");
    }
}
