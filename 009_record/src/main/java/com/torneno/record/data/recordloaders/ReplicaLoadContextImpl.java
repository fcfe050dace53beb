/*
 * Holds the settings for one replica load as a value that does not change after construction,
 * apart from the user name for the replica write, which a setter can change later. Instances come
 * only from the nested builder, because the constructor is private. Callers chain setters on the
 * builder and then call build(), which resolves each of the three feature switches either from an
 * explicit value or, when none was given, from the feature toggle client. The finished context
 * answers queries such as whether rolling sync applies to a given record type.
 */
package com.torneno.record.data.recordloaders;

import com.appian.data.client.Reservation;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.Objects;
import java.util.Optional;

/**
 * Suppressed because the constructor takes thirteen parameters, one for each final field.
 */
@SuppressWarnings("PMD.ExcessiveParameterList")
public final class ReplicaLoadContextImpl implements ReplicaLoadContext {

  private final ReplicaLoadCause cause;
  private final String triggerName;
  private final String initiatorUuid;
  /**
   * The only non-final field; it stays null until setUserNameForReplicaWrite is called. It is left
   * out of equals, hashCode and toString, so setting it does not change which contexts compare
   * equal.
   */
  private String userNameForReplicaWrite;
  private final int attempts;
  private final ReplicaSourceWriteOrigin sourceWriteOrigin;
  private final Long processId;
  private final ReplicaMetricsSyncScenarioContext metricsSyncScenarioContext;
  /**
   * Already resolved by the builder, so reading any of the three switch fields never calls the
   * feature toggle client.
   */
  private final boolean isRollingSyncFeatureEnabled;
  private final ReadOnlyRecordSource recordSource;
  private final String sourceTypeName;
  private final boolean isCancelSyncFeatureEnabled;
  private final boolean isRecoverySyncFeatureEnabled;
  private final Reservation reservation;

  /**
   * Stores every argument as given, with no null checks; the builder is the only caller.
   */
  private ReplicaLoadContextImpl(
      ReplicaLoadCause cause,
      String triggerName,
      String initiatorUuid,
      int attempts,
      ReplicaSourceWriteOrigin sourceWriteOrigin,
      Long processId,
      ReplicaMetricsSyncScenarioContext metricsSyncScenarioContext,
      boolean isRollingSyncFeatureEnabled,
      ReadOnlyRecordSource recordSource,
      String sourceTypeName,
      boolean isCancelSyncFeatureEnabled,
      boolean isRecoverySyncFeatureEnabled,
      Reservation reservation) {
    super();
    this.cause = cause;
    this.triggerName = triggerName;
    this.initiatorUuid = initiatorUuid;
    this.attempts = attempts;
    this.sourceWriteOrigin = sourceWriteOrigin;
    this.processId = processId;
    this.metricsSyncScenarioContext = metricsSyncScenarioContext;
    this.isRollingSyncFeatureEnabled = isRollingSyncFeatureEnabled;
    this.recordSource = recordSource;
    this.sourceTypeName = sourceTypeName;
    this.isCancelSyncFeatureEnabled = isCancelSyncFeatureEnabled;
    this.isRecoverySyncFeatureEnabled = isRecoverySyncFeatureEnabled;
    this.reservation = reservation;
  }

  public boolean isRollingSyncFeatureEnabled() {
    return isRollingSyncFeatureEnabled;
  }
  @Override
  public boolean isRollingSyncEnabledForRecord(SupportsReadOnlyReplicatedRecordType readOnlyRecordTypeDefinition) {
    return isRollingSyncFeatureEnabled() && readOnlyRecordTypeDefinition.getUsesRollingSyncLimit();
  }

  @Override
  public boolean isRecoverySyncFeatureEnabled() {
    return isRecoverySyncFeatureEnabled;
  }

  @Override
  public ReplicaLoadCause getReplicaLoadCause() {
    return cause;
  }

  @Override
  public String getTriggerName() {
    return triggerName;
  }

  @Override
  public String getInitiatorUuid() {
    return initiatorUuid;
  }

  @Override
  public int getAttempts() {
    return attempts;
  }

  @Override
  public ReplicaSourceWriteOrigin getSourceWriteOrigin() {
    return sourceWriteOrigin;
  }

  @Override
  public Long getProcessId() {
    return processId;
  }
  @Override
  public ReplicaMetricsSyncScenarioContext getMetricsSyncScenarioContext() {
    return metricsSyncScenarioContext;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ReplicaLoadContextImpl that = (ReplicaLoadContextImpl) o;
    // Compares every final field: cause and sourceWriteOrigin by reference, and the other objects
    // with Objects.equals, which treats two nulls as equal.
    return attempts == that.attempts && isRollingSyncFeatureEnabled == that.isRollingSyncFeatureEnabled
        && isCancelSyncFeatureEnabled == that.isCancelSyncFeatureEnabled
        && isRecoverySyncFeatureEnabled == that.isRecoverySyncFeatureEnabled
        && cause == that.cause && Objects.equals(triggerName, that.triggerName)
        && Objects.equals(initiatorUuid, that.initiatorUuid)
        && sourceWriteOrigin == that.sourceWriteOrigin && Objects.equals(processId, that.processId)
        && Objects.equals(metricsSyncScenarioContext, that.metricsSyncScenarioContext)
        && Objects.equals(recordSource, that.recordSource)
        && Objects.equals(sourceTypeName, that.sourceTypeName)
        && Objects.equals(reservation, that.reservation);
  }

  @Override
  public int hashCode() {
    // Hashes the same thirteen fields that equals compares, so equal contexts always get equal
    // hash codes.
    return Objects.hash(cause, triggerName, initiatorUuid, attempts, sourceWriteOrigin, processId,
        metricsSyncScenarioContext, isRollingSyncFeatureEnabled, recordSource, sourceTypeName,
        isCancelSyncFeatureEnabled, isRecoverySyncFeatureEnabled, reservation);
  }

  @Override
  public String toString() {
    // The text covers only some of the fields; the three feature switches, the record source, the
    // source type name and the user name do not appear.
    return "ReplicaLoadContext [cause=" + cause + ", triggerName=" + triggerName
        + ", initiatorUuid=" + initiatorUuid + ", attempts=" + attempts + ", sourceWriteOrigin="
        + sourceWriteOrigin + ", processId=" + processId + ", metricsSyncScenarioContext="
        + metricsSyncScenarioContext + ", reservation=" + reservation + "]";
  }

  @Override
  public String getUserNameForReplicaWrite() {
    return userNameForReplicaWrite;
  }

  @Override
  public void setUserNameForReplicaWrite(String userNameForReplicaWrite) {
    this.userNameForReplicaWrite = userNameForReplicaWrite;
  }

  @Override
  public ReadOnlyRecordSource getRecordSource() {
    return recordSource;
  }

  @Override
  public String getSourceTypeName() {
    return sourceTypeName;
  }

  public boolean isCancelSyncFeatureEnabled() {
    return isCancelSyncFeatureEnabled;
  }

  @Override
  public Reservation getReservation() {
    return reservation;
  }

  /**
   * Each setter returns this builder so calls can be chained, and build() copies the current
   * values into a new context. The same builder can be built more than once, and a setter call
   * affects only the builds that follow it.
   */
  public static final class ReplicaLoadContextBuilderImpl implements ReplicaLoadContextBuilder {
    private FeatureToggleClient featureToggleClient;
    private ReplicaLoadCause cause;
    private String triggerName;
    private String initiatorUuid;
    /**
     * Defaults to 1, so a context built without calling attempts(...) reports one attempt.
     */
    private int attempts = 1;
    private ReplicaSourceWriteOrigin sourceWriteOrigin;
    private Long processId;
    private ReplicaMetricsSyncScenarioContext metricsSyncScenarioContext;
    // Use Optional for tri-state logic: empty = use default, true/false = explicit value
    private Optional<Boolean> isRollingSyncFeatureEnabled;
    private ReadOnlyRecordSource recordSource;
    private String sourceTypeName;
    /**
     * Follows the same three-state rule as the rolling sync switch and starts empty in the
     * constructor.
     */
    private Optional<Boolean> isCancelSyncFeatureEnabled;
    private Optional<Boolean> isRecoverySyncFeatureEnabled;
    private Reservation reservation;

    /**
     * Package-private and reached through the factory's create(). All three switches start empty,
     * so build() falls back to the toggles unless a setter is called.
     */
    ReplicaLoadContextBuilderImpl(FeatureToggleClient featureToggleClient) {
      this.featureToggleClient = featureToggleClient;
      this.isRollingSyncFeatureEnabled = Optional.empty();
      this.isCancelSyncFeatureEnabled = Optional.empty();
      this.isRecoverySyncFeatureEnabled = Optional.empty();
    }

    @Override
    public ReplicaLoadContextBuilderImpl triggerName(String triggerName) {
      this.triggerName = triggerName;
      return this;
    }
    @Override
    public ReplicaLoadContextBuilderImpl initiatorUuid(String initiatorUuid) {
      this.initiatorUuid = initiatorUuid;
      return this;
    }
    @Override
    public ReplicaLoadContextBuilderImpl attempts(int attempts) {
      this.attempts = attempts;
      return this;
    }
    @Override
    public ReplicaLoadContextBuilderImpl sourceWriteOrigin(ReplicaSourceWriteOrigin sourceWriteOrigin) {
      this.sourceWriteOrigin = sourceWriteOrigin;
      return this;
    }
    @Override
    public ReplicaLoadContextBuilderImpl processId(Long processId) {
      this.processId = processId;
      return this;
    }
    @Override
    public ReplicaLoadContextBuilderImpl metricsSyncScenarioContext(ReplicaMetricsSyncScenarioContext metricsSyncScenarioContext) {
      this.metricsSyncScenarioContext = metricsSyncScenarioContext;
      return this;
    }

    @Override
    public ReplicaLoadContextBuilderImpl isRollingSyncFeatureEnabled(boolean isRollingSyncFeatureEnabled) {
      // After this call the explicit value overrides the toggle in build(), and this builder
      // offers no way to return to the empty state.
      this.isRollingSyncFeatureEnabled = Optional.of(isRollingSyncFeatureEnabled);
      return this;
    }

    @Override
    public ReplicaLoadContextBuilder recordSource(ReadOnlyRecordSource recordSource) {
      this.recordSource = recordSource;
      return this;
    }

    @Override
    public ReplicaLoadContextBuilder sourceTypeName(String sourceTypeName) {
      this.sourceTypeName = sourceTypeName;
      return this;
    }

    public ReplicaLoadContextBuilder isCancelSyncFeatureEnabled(boolean isCancelSyncFeatureEnabled) {
      this.isCancelSyncFeatureEnabled = Optional.of(isCancelSyncFeatureEnabled);
      return this;
    }

    @Override
    public ReplicaLoadContextBuilderImpl isRecoverySyncFeatureEnabled(boolean isRecoverySyncFeatureEnabled) {
      this.isRecoverySyncFeatureEnabled = Optional.of(isRecoverySyncFeatureEnabled);
      return this;
    }

    @Override
    public ReplicaLoadContextBuilder reservation(Reservation reservation) {
      this.reservation = reservation;
      return this;
    }

    @Override
    public ReplicaLoadContext build() {
      // For example, with no switch set and the rollingSyncEnabled toggle on, the context reports
      // rolling sync as enabled. After isRollingSyncFeatureEnabled(false), it reports disabled
      // whatever the toggle says. Toggles are read only here, so a toggle change after build()
      // does not reach an existing context.
      return new ReplicaLoadContextImpl(cause, triggerName, initiatorUuid, attempts, sourceWriteOrigin, 
          processId, metricsSyncScenarioContext, 
          fallbackToFeatureToggleKeyIfEmpty(this.isRollingSyncFeatureEnabled, "ae.scale-up-sync.rollingSyncEnabled"),
          recordSource,
          sourceTypeName,
          fallbackToFeatureToggleKeyIfEmpty(this.isCancelSyncFeatureEnabled, "ae.scale-up-sync.cancelActiveSync"),
          fallbackToFeatureToggleKeyIfEmpty(this.isRecoverySyncFeatureEnabled, "ae.scale-up-sync.recoverySync"),
          this.reservation
      );
    }

    @Override
    public ReplicaLoadContextBuilderImpl cause(ReplicaLoadCause cause) {
      this.cause = cause;
      return this;
    }

    private boolean fallbackToFeatureToggleKeyIfEmpty(Optional<Boolean> optional, String featureToggleKey) {
      // orElse evaluates its argument before checking the Optional, so the toggle client is
      // queried on every build even when an explicit value is present. That query's result is then
      // discarded.
      return optional.orElse(featureToggleClient.isFeatureEnabled(featureToggleKey));
    }
  }
}
