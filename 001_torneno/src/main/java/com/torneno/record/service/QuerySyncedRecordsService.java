package com.torneno.record.service;

import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

/**
 * Single-record lookup against synced data. Both the identifier and the result use the portable
 * typed value form.
 */
public interface QuerySyncedRecordsService {

    /**
     *
     * @param recordType The type of the synced record being fetched.
     * @param identifier A number or String. If you pass a number it will try to find a record with the direct
     *                    id. If a unique key pattern is recognized for this type it will query for unique key.
     * @return null or a single nullable record
     */
    PortableTypedValue queryRecordsById(SupportsReadOnlyReplicatedRecordType recordType, PortableTypedValue identifier);
}
