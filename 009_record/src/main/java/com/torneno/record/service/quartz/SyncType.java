/*
 * Defines the two sync kinds, full and incremental, and pairs each with a Quartz job class and a
 * group name. Each constant also chooses which refresh schedule of a record type's source
 * configuration applies to it, and which load cause its scheduled runs carry. Callers can
 * therefore handle both kinds through the same methods and only branch on the constant.
 */
package com.torneno.record.service.quartz;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.sources.schedule.ReadOnlyRecordSourceRefreshSchedule;

import org.quartz.Job;

public enum SyncType {
    /**
     * Full syncs use the source's regular refresh schedule and are tagged SCHEDULED when they run
     * on that schedule.
     */
    FULL(ReplicaLoadJob.class, "record_load_group") {
        @Override
        public ReadOnlyRecordSourceRefreshSchedule getRefreshSchedule(SupportsReadOnlyReplicatedRecordType recordType) {
            return recordType.getSourceConfiguration().getRefreshSchedule();
        }

        @Override
        public ReplicaLoadCause getCauseForScheduledSyncs() {
            return ReplicaLoadCause.SCHEDULED;
        }
    },
    /**
     * Incremental syncs use the source's separate incremental refresh schedule and are tagged
     * SCHEDULED_INCREMENTAL.
     */
    INCREMENTAL(IncrementalSyncJob.class, "record_incremental_load_group") {
        @Override
        public ReadOnlyRecordSourceRefreshSchedule getRefreshSchedule(SupportsReadOnlyReplicatedRecordType recordType) {
            return recordType.getSourceConfiguration().getIncrementalRefreshSchedule();
        }

        @Override
        public ReplicaLoadCause getCauseForScheduledSyncs() {
            return ReplicaLoadCause.SCHEDULED_INCREMENTAL;
        }
    };

    private final Class<? extends Job> jobClass;
    private final String groupName;

    SyncType(Class<? extends Job> jobClass, String groupName) {
        this.jobClass = jobClass;
        this.groupName = groupName;
    }

    public Class<? extends Job> getJobClass() {
        return jobClass;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Both implementations call getSourceConfiguration() on the record type without checking for
     * null, so the record type must have a source configuration.
     */
    public abstract ReadOnlyRecordSourceRefreshSchedule getRefreshSchedule(SupportsReadOnlyReplicatedRecordType recordType);

    public abstract ReplicaLoadCause getCauseForScheduledSyncs();
}
