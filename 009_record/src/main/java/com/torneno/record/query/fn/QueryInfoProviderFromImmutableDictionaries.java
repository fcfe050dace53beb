/*
 * Answers the merger's per-record-type questions from two script dictionaries keyed by record type
 * uuid: one maps to a list of field query infos, the other to a list of relationship maps. Each
 * lookup casts the stored value on demand with the script context. Each relationship map is
 * wrapped in a nested view that reads its queryInfo, targetRecordTypeUuid and isValid entries at
 * call time. Result sets keep list order and collapse duplicates.
 */
package com.torneno.record.query.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.query.DiscoveryQueryInfoProvider;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@link DiscoveryQueryInfoProvider} implementation that is backed by an {@link ImmutableDictionary}. This makes it
 * possible for {@link RecordRelationshipQueryInfoMerger} to be used in SAIL functions.
 */
public class QueryInfoProviderFromImmutableDictionaries
    implements DiscoveryQueryInfoProvider {

    /**
     * Keyed by record type uuid; each value is a list of maps, each describing one relationship
     * from that type.
     */
    private final ImmutableDictionary recordRelationships;
    /**
     * Keyed by record type uuid; each value is a list of field query-info strings.
     */
    private final ImmutableDictionary recordFields;
    private final AppianScriptContext context;

    public QueryInfoProviderFromImmutableDictionaries(
        ImmutableDictionary recordRelationships,
        ImmutableDictionary recordFields,
        AppianScriptContext context
    ) {
        this.recordRelationships = recordRelationships;
        this.recordFields = recordFields;
        this.context = context;
    }

    @Override
    public Set<String> getFieldQueryInfos(String recordTypeUuid) {
        Value fieldsFromRecordType = recordFields.get(recordTypeUuid);
        // A missing or null entry gives a new empty set instead of a cast.
        if (Value.isNull(fieldsFromRecordType)) {
            return new LinkedHashSet<>();
        } else {
            // LinkedHashSet keeps list order and drops repeats, so a list of a, b, a becomes a set
            // of a, b.
            return Arrays.stream((String[]) Type.LIST_OF_STRING.castStorage(fieldsFromRecordType, context))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    @Override
    public Set<DiscoveryQueryInfoProvider.DiscoveryRelationshipData> getRecordRelationshipData(String recordTypeUuid) {
        Value relationshipsFromRecordType = recordRelationships.get(recordTypeUuid);
        if (Value.isNull(relationshipsFromRecordType)) {
            return new LinkedHashSet<>();
        } else {
            // Each wrapper records the requested uuid as its base type; wrappers over equal maps
            // are equal, so duplicate relationship maps collapse to one set entry.
            return Arrays.stream((ImmutableDictionary[]) Type.LIST_OF_MAP.castStorage(relationshipsFromRecordType, context))
                .map(relationshipData -> new RelationshipDataFromImmutableDictionary(relationshipData, context, recordTypeUuid))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    @Override
    public boolean equals(Object o) {
        // The context takes no part in equality or hashing; only the two dictionaries count.
        return o instanceof QueryInfoProviderFromImmutableDictionaries
            && recordFields.equals(((QueryInfoProviderFromImmutableDictionaries) o).recordFields)
            && recordRelationships.equals(((QueryInfoProviderFromImmutableDictionaries) o).recordRelationships);
    }

    @Override
    public int hashCode() {
        return recordRelationships.hashCode() + recordFields.hashCode();
    }

    private static final class RelationshipDataFromImmutableDictionary
        implements DiscoveryRelationshipData {

        private final ImmutableDictionary relationshipData;
        private final AppianScriptContext context;
        private final String baseRecordTypeUuid;

        private RelationshipDataFromImmutableDictionary(ImmutableDictionary relationshipData,
                                                        AppianScriptContext context, String baseRecordTypeUuid) {
            this.relationshipData = relationshipData;
            this.context = context;
            this.baseRecordTypeUuid = baseRecordTypeUuid;
        }

        @Override
        public String getBaseRecordTypeUuid() {
            return baseRecordTypeUuid;
        }

        @Override
        public String getQueryInfo() {
            // Read from the map on every call rather than stored at construction.
            return (String) Type.STRING.castStorage(relationshipData.get("queryInfo"), context);
        }

        @Override
        public String getTargetRecordTypeUuid() {
            return (String) Type.STRING.castStorage(relationshipData.get("targetRecordTypeUuid"), context);
        }

        @Override
        public boolean isValid() {
            // Only a value equal to script TRUE counts; a missing key or any other value gives
            // false.
            return Value.TRUE.equals(relationshipData.get("isValid"));
        }

        @Override
        public boolean equals(Object o) {
            // Compares only the map, not the base uuid or context, so the same map under two base
            // types still counts as equal.
            return o instanceof RelationshipDataFromImmutableDictionary
                && relationshipData.equals(((RelationshipDataFromImmutableDictionary) o).relationshipData);
        }

        @Override
        public int hashCode() {
            return relationshipData.hashCode();
        }
    }
}
