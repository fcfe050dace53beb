package com.torneno.record.service;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.type.Uuid;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * This class will find all of the record types who reference the RelatedRecord or Field types.
 */
public interface RecordLevelSecurityImpactAnalyzer<U extends Uuid<String>> {

    /**
     * Gets all the RecordTypes that are impacted by a change to a relationship type.
     *
     * @param typedUuids              An expanded set of lookups that hold UUIDs and UUID flavors
     * @param recordTypeLookup given a recordTypeUuid will retrieve a RecordTypeDefinition object
     * @param filter used to filter if the recordTypeDef is valid or not
     * @return list of record type who has this impact.
     */
    public Set<SupportsReadOnlyReplicatedRecordType> getImpactedRecordTypeDefinitions(
            Set<U> typedUuids,
            Function<String, Optional<SupportsReadOnlyReplicatedRecordType>> recordTypeLookup,
            Predicate<SupportsReadOnlyReplicatedRecordType> filter
    );

    /**
     * Turns relationships into the typed UUIDs that getImpactedRecordTypeDefinitions consumes. The
     * record type UUID passed is the draft-prefixed one.
     */
    public Set<U> convertRelationshipsToTypedUuids(
            Collection<ReadOnlyRecordRelationship> relationships,
            String draftPrefixedRecordTypeUuid
    );

    /**
     * Same conversion for source fields, so field and relationship changes feed the same impact
     * lookup.
     */
    public Set<U> convertRecordFieldsToTypedUuids(
            Collection<ReadOnlyRecordSourceField> fields,
            String draftPrefixedRecordTypeUuid
    );

}
