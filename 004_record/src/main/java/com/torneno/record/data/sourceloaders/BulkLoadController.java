package com.torneno.record.data.sourceloaders;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;

/**
 * The cursor type parameter accepts any Cursor subtype. The returned BulkSyncResult holds a
 * Cursor, the source row counts and the number of rows synced.
 */
public interface BulkLoadController {

  /**
   * Loads source data into a replica.
   *
   * @param cursor Source cursor for the record type being loaded.
   * @throws InsufficientPrivilegesException thrown if the initiator lacks the required privileges
   */
  <C extends Cursor> BulkSyncResult loadSourceDataToReplica(
      SupportsReadOnlyReplicatedRecordType recordType,
      ReplicaLoadContext replicaLoadContext,
      ReplicaLoadEvent replicaLoadEvent,
      ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider,
      C cursor) throws InsufficientPrivilegesException;

}
