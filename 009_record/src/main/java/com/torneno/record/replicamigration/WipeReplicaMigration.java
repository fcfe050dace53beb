/*
 * Migration that unloads synced data for every replica-enabled record type and then asks the
 * schema to request a bulk load of all record types. Unloading finishes before the reload request.
 * The first record type that fails stops the loop with a RuntimeException naming it, so later
 * types are not unloaded and no reload is requested.
 */
package com.torneno.record.replicamigration;

import com.appian.data.client.DataClient;
import com.appian.data.migration.AdsMigration;
import com.torneno.record.domain.SupportsReplicatedRecordType;
import com.torneno.record.service.BulkLoadEnqueuerService;
import com.torneno.record.service.ReplicatedRecordTypeLookup;

import java.util.List;

class WipeReplicaMigration extends AdsMigration {

    private final RecordsReplicaSchema schema;
    private final ReplicatedRecordTypeLookup recordTypeLookup;
    private final BulkLoadEnqueuerService bulkLoadEnqueuerService;

    WipeReplicaMigration(RecordsReplicaSchema schema, ReplicatedRecordTypeLookup recordTypeLookup,
                         BulkLoadEnqueuerService bulkLoadEnqueuerService) {
        super("Deletes replicated records schema and data");
        this.schema = schema;
        this.recordTypeLookup = recordTypeLookup;
        this.bulkLoadEnqueuerService = bulkLoadEnqueuerService;
    }

    public void run(DataClient dataClient, long ignored) {
        List<SupportsReplicatedRecordType> recordTypes = recordTypeLookup.getAllReplicaEnabled();

        wipeReplica(recordTypes);
        schema.requestBulkLoadOfAllRecordTypes();
    }

    void wipeReplica(List<SupportsReplicatedRecordType> recordTypes) {
        for (SupportsReplicatedRecordType recordType : recordTypes) {
            try {
                bulkLoadEnqueuerService.unloadAllRecords(recordType, false);
            } catch (Exception e) {
                // Checked and unchecked failures alike are wrapped, with the original kept as the
                // cause.
                throw new RuntimeException("Error deleting record type from synced data: " + recordType, e);
            }
        }
    }
}
