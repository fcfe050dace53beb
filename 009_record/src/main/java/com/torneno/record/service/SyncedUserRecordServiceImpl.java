/*
 * Identifies the built-in users record type when it is synced, and supplies fixed field
 * identifiers built from a shared prefix.
 */
package com.torneno.record.service;

import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public class SyncedUserRecordServiceImpl implements SyncedUserRecordService {

    public static final String SYNCED_USER_FIELD_PREFIX = "SYSTEM_RECORD_TYPE_USER_FIELD_";
    /**
     * Built by joining strings when the class loads, giving
     * "SYSTEM_RECORD_TYPE_USER_FIELD_username"; the uuid field follows the same pattern.
     */
    public static final String USERNAME_FIELD_UUID = SYNCED_USER_FIELD_PREFIX + "username";
    public static final String UUID_FIELD_UUID = SYNCED_USER_FIELD_PREFIX + "uuid";

    @Override
    public boolean isSyncedUserRecordType(SupportsReadOnlyReplicatedRecordType recordTypeDefinition) {
        // Both tests must pass, so the users record type with sync turned off yields false.
        return KnownRecordType.USERS_RECORD_TYPE.getUuid().equals(recordTypeDefinition.getUuid())
            && recordTypeDefinition.getIsReplicaEnabled();
    }

    @Override
    public String getUsernameFieldUuid() {
        return USERNAME_FIELD_UUID;
    }

    public String getUuidFieldUuid() {
        return UUID_FIELD_UUID;
    }
}
