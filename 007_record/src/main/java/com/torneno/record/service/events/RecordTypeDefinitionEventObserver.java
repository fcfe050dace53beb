/*
 * Declares no members; it is only a distinct EventObserver subtype.
 */
package com.torneno.record.service.events;

import com.torneno.eventobservers.EventObserver;

public interface RecordTypeDefinitionEventObserver extends EventObserver {
}
