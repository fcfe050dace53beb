/*
 * Contract for a provider that claims source types and names and builds icons for source URNs.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.sources.RecordSourceType;

public interface RecordSourceIconProvider {

    SourceIcon get(String sourceUrn, boolean useSourceSpecificIcons);

    boolean handles(RecordSourceType recordSourceType, String name);

    /**
     * The default ignores checkForDefault.
     */
    default SourceIcon get(String sourceUrn, boolean useSourceSpecificIcons, boolean checkForDefault){
        return get(sourceUrn, useSourceSpecificIcons);
    }
}
