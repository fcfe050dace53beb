/*
 * Reads replicated record type definitions as admin: ids by source uuid, one definition by version
 * id, and several by record type ids.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;
import java.util.Set;

public interface SupportedRecordTypeDefinitionServiceAdapter {

  List<Long> getReplicatedRecordTypeIdsBySourceUuidAsAdmin(String sourceUuid);

  SupportsReadOnlyReplicatedRecordType getSupportedReplicatedRecordTypeAsAdmin(Long versionId);

  List<? extends SupportsReadOnlyReplicatedRecordType> getByIdsAsAdmin(Set<Long> recordTypeIds);
}
