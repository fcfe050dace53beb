/*
 * Payload of a sync event: a record type UUID, the affected record identifiers, a load cause code
 * and a sync ID. Instances are built through the nested builder, whose fields the constructor
 * copies into final fields.
 */
package com.torneno.record.service.events;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SyncEventInfo {
  private final String recordTypeUuid;
  private final Set<Object> recordIdentifiers;
  /**
   * Boxed, so it stays null when the builder never set a cause code.
   */
  private final Byte replicaLoadCauseCode;
  private final Long syncId;

  SyncEventInfo(SyncEventInfoBuilder builder) {
    this.recordTypeUuid = builder.recordTypeUuid;
    this.recordIdentifiers = builder.recordIdentifiers;
    this.replicaLoadCauseCode = builder.replicaLoadCauseCode;
    this.syncId = builder.syncId;
  }

  public String getRecordTypeUuid() {
    return recordTypeUuid;
  }

  public Set<Object> getRecordIdentifiers() {
    // The builder's default HashSet reaches this field unwrapped, so wrapping here on each call
    // keeps callers from changing it.
    return Collections.unmodifiableSet(recordIdentifiers);
  }

  public Byte getReplicaLoadCauseCode() {
    return replicaLoadCauseCode;
  }

  public Long getSyncId() {
    return syncId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SyncEventInfo that = (SyncEventInfo) o;
    // Equality compares all four fields, syncId included.
    return Objects.equals(recordTypeUuid, that.recordTypeUuid)
        && Objects.equals(recordIdentifiers, that.recordIdentifiers)
        && Objects.equals(replicaLoadCauseCode, that.replicaLoadCauseCode)
        && Objects.equals(syncId, that.syncId);
  }

  // syncId is not part of the hash
  @Override
  public int hashCode() {
    // Objects that are equal still hash the same, so the equals/hashCode contract holds; two infos
    // that differ only in syncId share a hash but stay unequal.
    return Objects.hash(recordTypeUuid, recordIdentifiers, replicaLoadCauseCode);
  }

  public static SyncEventInfoBuilder builder(String recordTypeUuid) {
    return new SyncEventInfoBuilder(recordTypeUuid);
  }

  public static class SyncEventInfoBuilder {
    private final String recordTypeUuid;
    /**
     * Defaults to an empty set, so calling build() without recordIdentifiers yields an empty,
     * non-null set.
     */
    private Set<Object> recordIdentifiers = new HashSet<>();
    private Byte replicaLoadCauseCode;
    private Long syncId;

    public SyncEventInfoBuilder(String recordTypeUuid) {
      this.recordTypeUuid = recordTypeUuid;
    }

    public SyncEventInfoBuilder recordIdentifiers(Set<Object> recordIdentifiers) {
      // Stores an unmodifiable view, not a copy: later changes to the caller's set show through in
      // the built info, and a null set throws NullPointerException here.
      this.recordIdentifiers = Collections.unmodifiableSet(recordIdentifiers);
      return this;
    }

    public SyncEventInfoBuilder replicaLoadCauseCode(Byte replicaLoadCauseCode) {
      this.replicaLoadCauseCode = replicaLoadCauseCode;
      return this;
    }

    public SyncEventInfoBuilder syncId(Long syncId) {
      this.syncId = syncId;
      return this;
    }

    public SyncEventInfo build() {
      // Each call creates a new instance from the builder's current fields; the identifier set is
      // shared, not copied.
      return new SyncEventInfo(this);
    }
  }
}
