/*
 * Describes one replica load: why it started, what trigger or user started it, the attempt count,
 * process ID, metrics scenario, the record source and its type name, an optional data service
 * reservation, and which optional features such as cancel, recovery and rolling sync are on. The
 * nested builder sets these values one call at a time and build produces the context. The user
 * name for replica writes has no builder method and is instead set on the built context through
 * its setter.
 */
package com.torneno.record.data.recordloaders;

import com.appian.data.client.Reservation;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.sources.ReadOnlyRecordSource;

public interface ReplicaLoadContext {
    /**
     * Asked per record type, whereas the builder only takes a single rolling sync feature flag.
     */
    boolean isRollingSyncEnabledForRecord(final SupportsReadOnlyReplicatedRecordType recordTypeToSync);
    ReplicaLoadCause getReplicaLoadCause();
    /** Name of trigger, if applicable */
    String getTriggerName();
    /** UUID of the initiator of the load */
    String getInitiatorUuid();
    int getAttempts();
    ReplicaSourceWriteOrigin getSourceWriteOrigin();
    Long getProcessId();
    ReplicaMetricsSyncScenarioContext getMetricsSyncScenarioContext();
    String getUserNameForReplicaWrite();
    void setUserNameForReplicaWrite(final String userName);
    /** The current context has no binge flag: loads take the non-binge path. */
    default boolean useBinge() {
        return false;
    }
    boolean isCancelSyncFeatureEnabled();
    boolean isRecoverySyncFeatureEnabled();
    /** A data service reservation the sync reuses, or null to claim its own. */
    Reservation getReservation();

    ReadOnlyRecordSource getRecordSource();

    String getSourceTypeName();

    /**
     * Fluent builder: each setter returns the builder so that calls can be chained before build.
     */
    interface ReplicaLoadContextBuilder {
        ReplicaLoadContextBuilder initiatorUuid(final String initiatorUuid);
        ReplicaLoadContextBuilder attempts(final int attempts);
        ReplicaLoadContextBuilder sourceWriteOrigin(final ReplicaSourceWriteOrigin sourceWriteOrigin);
        ReplicaLoadContextBuilder processId(final Long processId);
        ReplicaLoadContextBuilder metricsSyncScenarioContext(final ReplicaMetricsSyncScenarioContext metricsSyncScenarioContext);
        ReplicaLoadContextBuilder isCancelSyncFeatureEnabled(final boolean isCancelSyncFeatureEnabled);
        ReplicaLoadContextBuilder isRecoverySyncFeatureEnabled(final boolean isRecoverySyncFeatureEnabled);
        ReplicaLoadContextBuilder reservation(final Reservation reservation);
        ReplicaLoadContextBuilder isRollingSyncFeatureEnabled(final boolean isRollingSyncFeatureEnabled);
        ReplicaLoadContextBuilder triggerName(final String triggerName);
        ReplicaLoadContextBuilder cause(final ReplicaLoadCause cause);
        ReplicaLoadContextBuilder recordSource(final ReadOnlyRecordSource recordSource);
        ReplicaLoadContextBuilder sourceTypeName(final String sourceTypeName);
        /**
         * Produces the context from whatever values were set before this call.
         */
        ReplicaLoadContext build();
    }
}
