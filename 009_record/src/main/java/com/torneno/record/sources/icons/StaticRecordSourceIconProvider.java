/*
 * Serves one fixed SourceIcon whatever source or flag is requested. It is built directly for known
 * record types and as the invalid-source fallback.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

public class StaticRecordSourceIconProvider implements RecordSourceIconProvider {

    private final SourceIcon icon;

    public StaticRecordSourceIconProvider(SourceIcon icon) {
        this.icon = icon;
    }

    @Override
    public SourceIcon get(String sourceUuid, boolean useSourceSpecificIcons) {
        return icon;
    }

    @Override
    public boolean handles(RecordSourceType recordSourceType, String recordSourceUuid) {
        // This always throws, so instances must never be placed in a provider list that is scanned
        // through handles.
        throw new UnsupportedOperationException("This RecordSourceIconProvider does not correspond to a specific source type.");
    }
}
