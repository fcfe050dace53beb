/*
 * Typed event constants for record sync outcomes; each fixes the payload type to SyncEventInfo and
 * is identified by its display name.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.EventType;

public class RecordSyncEventType<P> extends EventType<P> {
  public static final RecordSyncEventType<SyncEventInfo> BULK_LOAD_SUCCESS = new RecordSyncEventType<>("BULK_LOAD_SUCCESS");
  public static final RecordSyncEventType<SyncEventInfo> IMMEDIATE_SYNC_SUCCESS = new RecordSyncEventType<>("IMMEDIATE_SYNC_SUCCESS");

  public RecordSyncEventType(String displayName) {
    super(displayName);
  }
}
