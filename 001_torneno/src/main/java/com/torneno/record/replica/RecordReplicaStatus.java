/*
 * Defines the only two replica statuses, SHADOW and LIVE, with no data attached.
 */
package com.torneno.record.replica;

public enum RecordReplicaStatus {

  SHADOW,
  LIVE
}
