/*
 * Maps four system attributes to fixed uuid strings and builds the uuid-to-value map stamped on
 * every replica schema object. The record type uuid and status are always included, and the load
 * event id only when it is given.
 */
package com.torneno.record.replica;

import com.torneno.types.ads.Ref;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public enum RecordReplicaSystemAttributes {
  RECORD_TYPE("877d011e-0112-1987-0001-007033563043"),
  REPLICA_LOAD_EVENT_ID("877d011e-0112-1987-0002-007033563043"),
  STATUS("877d011e-0112-1987-0003-007033563043"),
  SHOULD_REAP_ENTITIES("877d011e-0112-1987-0004-007033563043");

  private final String uuid;

  RecordReplicaSystemAttributes(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return this.uuid;
  }

  public Ref getRef() {
    return Ref.of(this.getUuid());
  }

  /**
   * The status is stored as its toString form, not as the enum itself.
   */
  public static Map<String, Object> getAttributesCommonToAllReplicaSchemaObjects(
      String recordTypeUuid, Long replicaLoadEventId, RecordReplicaStatus replicaStatus) {
    ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.<String, Object>builder()
        .put(RECORD_TYPE.getUuid(), recordTypeUuid)
        .put(STATUS.getUuid(), replicaStatus.toString());

    // A null id is skipped because ImmutableMap.Builder rejects null values, so build would fail.
    if (replicaLoadEventId != null) {
      mapBuilder.put(REPLICA_LOAD_EVENT_ID.getUuid(), replicaLoadEventId);
    }

    return mapBuilder.build();
  }
}
