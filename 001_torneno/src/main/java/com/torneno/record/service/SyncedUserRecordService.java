/*
 * Recognises the synced user record type and gives the uuids of its username and uuid fields.
 */
package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface SyncedUserRecordService {

  String SOURCE_EXPRESSION_UUID = "SYSTEM_SYSRULES_userRecordTypeSource";

  boolean isSyncedUserRecordType(SupportsReadOnlyReplicatedRecordType replicatedRecordTypeDefinition);

  String getUsernameFieldUuid();

  String getUuidFieldUuid();
}
