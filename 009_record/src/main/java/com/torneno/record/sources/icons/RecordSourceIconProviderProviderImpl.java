/*
 * Chooses the icon provider for a record type and source, and serves batched icon and name
 * lookups. The provider choice tries three things in turn: a fixed icon for known record types,
 * the first registered provider that handles the source, and an invalid-source icon as the last
 * resort. The batch method consults the source icon cache before falling back to that provider
 * choice, and stores what it resolves. It pairs each icon with a display name from the name
 * provider.
 */
package com.torneno.record.sources.icons;

import com.torneno.record.KnownRecordType;
import com.torneno.record.sources.RecordSourceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecordSourceIconProviderProviderImpl implements RecordSourceIconProviderProvider {

    private final List<RecordSourceIconProvider> iconProviders;
    private final RecordSourceNameProvider recordSourceNameProvider;
    private final ProcessHqSourceIconCache processHqSourceIconCache;

    public RecordSourceIconProviderProviderImpl(List<RecordSourceIconProvider> iconProviders,
                                                RecordSourceNameProvider recordSourceNameProvider,
                                                ProcessHqSourceIconCache processHqSourceIconCache) {
        this.iconProviders = iconProviders;
        this.recordSourceNameProvider = recordSourceNameProvider;
        this.processHqSourceIconCache = processHqSourceIconCache;
    }

    public RecordSourceIconProvider getRecordSourceIconProvider(String recordTypeUuid,
                                                                RecordSourceType recordSourceType,
                                                                String recordSourceUuid) {
        // First check for known record types
        Optional<KnownRecordType> knownRecordType = KnownRecordType.getByUuid(recordTypeUuid);
        if (knownRecordType.isPresent()) {
            return new StaticRecordSourceIconProvider(knownRecordType.get().getIcon());
        }

        // Use a record source provider
        for (RecordSourceIconProvider iconProvider : iconProviders) {
            // The list order decides which provider wins when more than one handles a source.
            // Every element must implement handles, which StaticRecordSourceIconProvider does not.
            if (iconProvider.handles(recordSourceType, recordSourceUuid)) {
                return iconProvider;
            }
        }

        // Fall back to invalid source icon if no provider can handle the source
        return new StaticRecordSourceIconProvider(InvalidSourceIcon.getInstance());
    }

    /**
     * The three lists are read in parallel by index. Iteration follows recordSourceUuids, so the
     * other two lists need at least that many elements. Each result maps a record type UUID to a
     * two-element array of the icon and its display name. A repeated record type UUID keeps only
     * the last entry.
     */
    public Map<String, Object[]> getRecordSourceIconBatchForPhq(List<String> recordTypeUuids, List<RecordSourceType> recordSourceTypes, List<String> recordSourceUuids, boolean useSourceSpecificIcons) {
        Map<String, Object[]> results = new HashMap<>();
        for (int i = 0; i < recordSourceUuids.size(); i++) {
            String recordSourceUuid = recordSourceUuids.get(i);
            String recordTypeUuid = recordTypeUuids.get(i);
            RecordSourceType recordSourceType = recordSourceTypes.get(i);

            // The cache is keyed by source UUID, so record types sharing one source reuse a single
            // cached icon.
            SourceIcon sourceIcon = processHqSourceIconCache.get(recordSourceUuid);

            if (sourceIcon == null) {
                sourceIcon = getProcessHqSourceIconFromProvider(recordTypeUuid, recordSourceType, recordSourceUuid, useSourceSpecificIcons);
                // put ignores null icons and does nothing while the cache toggle is off, so this
                // is safe to call on every miss.
                processHqSourceIconCache.put(recordSourceUuid, sourceIcon);
            }

            // The name is computed on every call from the resolved icon and is not cached.
            results.put(recordTypeUuid, new Object[]{sourceIcon, recordSourceNameProvider.getSourceNameForFilterChoice(recordSourceType, recordSourceUuid, sourceIcon)});
        }
        return results;
    }

    private SourceIcon getProcessHqSourceIconFromProvider(String recordTypeUuid, RecordSourceType recordSourceType, String recordSourceUuid, boolean useSourceSpecificIcons) {
        // This takes the same three-step fallback as getRecordSourceIconProvider, then asks the
        // chosen provider for the icon.
        return getRecordSourceIconProvider(recordTypeUuid, recordSourceType, recordSourceUuid).get(recordSourceUuid, useSourceSpecificIcons);
    }
}
