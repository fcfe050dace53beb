/*
 * Counts the rows the replica holds for each given record type, keyed by that type.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Map;

public interface ReplicaCountsQueryExecutor {

  Map<SupportsReadOnlyReplicatedRecordType, Integer> countRowsOfRecordTypesInReplica(List<? extends SupportsReadOnlyReplicatedRecordType> recordTypes);

}
