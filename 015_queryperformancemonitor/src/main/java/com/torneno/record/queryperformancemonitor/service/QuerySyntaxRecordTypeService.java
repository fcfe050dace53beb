package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

import java.util.Optional;

/**
 * Returns Optional rather than null, so callers must handle an unknown UUID.
 */
public interface QuerySyntaxRecordTypeService {

    /**
     * Retrieves the record type definition with the given UUID, if any.
     */
    Optional<ReadOnlyRecordTypeDefinition> getRecordTypeDefinitionByUuid(String recordTypeUuid);
}
