package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

/**
 * Chooses the icon provider for a source; the icon URI argument is optional.
 */
public interface RecordSourceIconProviderProvider {
    /**
     * @param sourceUrn The name of the source
     * @param recordSourceType The type of source `RecordSourceType`
     * @param sourceIconUri The icon URI linked to the source, this optionally appears at the end of the tuple when it's available
     * @return The RecordSourceIconProvider that handles creating SourceIcons for the source detailed in the tuple.
     */
    RecordSourceIconProvider getRecordSourceIconProvider(String sourceUrn, RecordSourceType recordSourceType, String sourceIconUri);
}
