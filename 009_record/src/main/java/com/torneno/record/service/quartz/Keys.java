/*
 * Builds Quartz job and trigger keys for record sync scheduling. Per-type keys are named by the
 * record type's numeric id and grouped by the sync type's group name, so each type has one
 * recurring job and trigger key per sync type. The reaper uses one fixed job and trigger key.
 */
package com.torneno.record.service.quartz;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.UUID;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

public final class Keys {

    private static final String REAPER_GROUP_NAME = "record_reaper_group";
    private static final String RECORD_REPLICA_REAPER_NAME = "record_replica_reaper";

    private Keys() {
        // prevent instantiation
    }

    public static JobKey reaperJobKey() {
        return new JobKey(RECORD_REPLICA_REAPER_NAME, REAPER_GROUP_NAME);
    }

    public static TriggerKey reaperTriggerKey() {
        return new TriggerKey(RECORD_REPLICA_REAPER_NAME, REAPER_GROUP_NAME);
    }

    public static JobKey jobKey(
            SupportsReadOnlyReplicatedRecordType recordType,
            SyncType syncType) {
        return new JobKey(recordType.getId().toString(), syncType.getGroupName());
    }

    public static TriggerKey triggerKeyFromName(String name, SyncType syncType) {
        return new TriggerKey(name, syncType.getGroupName());
    }

    public static TriggerKey triggerKey(
            SupportsReadOnlyReplicatedRecordType recordType,
            SyncType syncType) {
        return triggerKeyFromName(recordType.getId().toString(), syncType);
    }

    public static TriggerKey nonRecurringTriggerKey(
            SupportsReadOnlyReplicatedRecordType recordType,
            SyncType syncType) {
        // With id 42 the name is 42_ followed by a random UUID, so each call gives a new key in
        // the same group as the recurring trigger.
        String name = "%d_%s".formatted(recordType.getId(), UUID.randomUUID());
        return triggerKeyFromName(name, syncType);
    }

    public static TriggerKey recoveryTriggerKey(
            SupportsReadOnlyReplicatedRecordType recordType,
            SyncType syncType) {
        // With id 42 the name is 42_recovery, the same on every call, unlike
        // nonRecurringTriggerKey.
        return new TriggerKey(
                "%d_recovery".formatted(recordType.getId()),
                syncType.getGroupName());
    }
}
