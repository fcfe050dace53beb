package com.torneno.record.service.mutate;

import com.torneno.record.service.ReplicaSourceWriteOrigin;

/**
 * To track where the records write is coming from, record writes may occur from process model events as part of the PM
 * managed transaction, so processModelName, nodeName, nodeUuid are optional parameters
 */
public class RecordWriteContext {

    /**
     * The state is held in a mutable field, so it can change on an existing context after
     * construction.
     */
    public enum EventConfigState {
        // Record events are not configured, not capturing one time events
        NOT_CONFIGURED_NOT_CAPTURING,
        // Record events but not the Record source is not started, not returning one time events
        CONFIGURED_NOT_CAPTURING,
        // Record events are configured and Record source is started. Capturing one time events
        CONFIGURED_CAPTURING,
    }

    private final ReplicaSourceWriteOrigin sourceWriteOrigin;
    // EventConfigState indicates whether stemming Record Type have active process model started
    private EventConfigState eventConfigState;

    // Additional Record type event fields that can be added during the write operation
    private long additionalEventFieldsCount;

    private final String processModelName;
    private final String nodeName;
    private final String nodeUuid;

    /**
     * Full constructor. The process model and node fields may be null when the write does not come
     * from a process model node.
     */
    public RecordWriteContext(
        ReplicaSourceWriteOrigin sourceWriteOrigin, String processModelName, String nodeName, String nodeUuid,
        EventConfigState eventConfigState, long additionalEventFieldsCount
    ) {
        this.sourceWriteOrigin = sourceWriteOrigin;
        this.processModelName = processModelName;
        this.nodeName = nodeName;
        this.nodeUuid = nodeUuid;
        this.eventConfigState = eventConfigState;
        this.additionalEventFieldsCount = additionalEventFieldsCount;
    }

    /**
     * Defaults to events not configured and zero additional event fields.
     */
    public RecordWriteContext(
            ReplicaSourceWriteOrigin sourceWriteOrigin, String processModelName, String nodeName, String nodeUuid
    )
    {
        this(
                sourceWriteOrigin,
                processModelName,
                nodeName,
                nodeUuid,
                EventConfigState.NOT_CONFIGURED_NOT_CAPTURING,
                0
        );
    }

    /**
     * Origin only: the process model and node names are null, events are not configured, and there
     * are no extra fields.
     */
    public RecordWriteContext(ReplicaSourceWriteOrigin sourceWriteOrigin) {
        this(sourceWriteOrigin, null, null, null, EventConfigState.NOT_CONFIGURED_NOT_CAPTURING, 0);
    }

    /**
     * For a write whose event state is known but which has no process model origin; the additional
     * field count starts at 0.
     */
    public RecordWriteContext(ReplicaSourceWriteOrigin sourceWriteOrigin, EventConfigState eventConfigState) {
        this(sourceWriteOrigin, null, null, null, eventConfigState, 0);
    }

    public ReplicaSourceWriteOrigin getSourceWriteOrigin() {
        return sourceWriteOrigin;
    }
    public String getProcessModelName() {
        return processModelName;
    }
    public String getNodeName() {
        return nodeName;
    }
    public String getNodeUuid() {
        return nodeUuid;
    }
    public EventConfigState getEventConfigState() {
        return eventConfigState;
    }
    /**
     * Unlike the origin and node fields, this field can be changed later, and every holder of this
     * context sees the change.
     */
    public void setEventConfigState(EventConfigState eventConfigState) {
        this.eventConfigState = eventConfigState;
    }
    public long getAdditionalEventFieldsCount() {
        return additionalEventFieldsCount;
    }
    /**
     * Mutable for the same reason as the event state.
     */
    public void setAdditionalEventFieldsCount(long additionalEventFieldsCount) {
        this.additionalEventFieldsCount = additionalEventFieldsCount;
    }
}
