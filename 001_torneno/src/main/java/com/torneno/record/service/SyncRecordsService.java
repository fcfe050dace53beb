/*
 * Syncs records from row and primary key data for a smart service and context version, returning a
 * replicated record type when one is present.
 */
package com.torneno.record.service;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Optional;

public interface SyncRecordsService {

  Optional<SupportsReadOnlyReplicatedRecordType> sync(PortableTypedValue rowData, PortableTypedValue primaryKeyData,
      String smartServiceUuid, Long contextVersionId) throws RecordsSmartServiceException;
}
