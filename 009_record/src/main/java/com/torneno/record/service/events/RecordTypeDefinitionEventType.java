/*
 * Defines typed event keys for the record type definition lifecycle, where the type parameter
 * fixes the payload that a handler receives for each event.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.EventType;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.RecordTypeUpdateInfo;

public class RecordTypeDefinitionEventType<P> extends EventType<P> {
    public RecordTypeDefinitionEventType(String displayName) {
        super(displayName);
    }

    /**
     * CREATE, BEFORE_DELETE and AFTER_DELETE carry the affected record type, and each display name
     * matches its constant name.
     */
    public static final RecordTypeDefinitionEventType<SupportsReadOnlyReplicatedRecordType> CREATE = new RecordTypeDefinitionEventType<>("CREATE");
    /**
     * Carries both the existing and the updated definition so that observers can compare them.
     */
    public static final RecordTypeDefinitionEventType<RecordTypeUpdateInfo> UPDATE = new RecordTypeDefinitionEventType<>("UPDATE");
    public static final RecordTypeDefinitionEventType<SupportsReadOnlyReplicatedRecordType> BEFORE_DELETE = new RecordTypeDefinitionEventType<>("BEFORE_DELETE");
    /**
     * Void-typed events carry no data, because the only value a Void handler can receive is null.
     */
    public static final RecordTypeDefinitionEventType<Void> BEFORE_DELETE_ALL = new RecordTypeDefinitionEventType<>("BEFORE_DELETE_ALL");
    public static final RecordTypeDefinitionEventType<Void> BEFORE_DELETE_ALL_NON_SYSTEM = new RecordTypeDefinitionEventType<>("BEFORE_DELETE_ALL_NON_SYSTEM");
    public static final RecordTypeDefinitionEventType<SupportsReadOnlyReplicatedRecordType> AFTER_DELETE = new RecordTypeDefinitionEventType<>("AFTER_DELETE");
    public static final RecordTypeDefinitionEventType<Void> AFTER_DELETE_ALL = new RecordTypeDefinitionEventType<>("AFTER_DELETE_ALL");
    public static final RecordTypeDefinitionEventType<Void> AFTER_DELETE_ALL_NON_SYSTEM = new RecordTypeDefinitionEventType<>("AFTER_DELETE_ALL_NON_SYSTEM");
}
