package com.torneno.record.sources;

/**
 * Resolves a source URN to a name for display, as opposed to the Record Source name.
 */
public interface SourceDisplayNameSupplier {
    /**
     * @param sourceUrn the URN of the source
     * @return The display name of the source, such as the name of the database. Not the Record Source name.
     */
    String getDisplayName(String sourceUrn);

}
