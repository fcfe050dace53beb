package com.torneno.record.query.semanticsearch;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;

/**
 * The information needed to perform a semantic search over a record type field.
 *
 * @param recordType Represents a set of records containing a field with the uuid searchFieldUuid.
 *                   The record type may be related to the base record type.
 * @param searchFieldUuid Field to search over.
 * @param idSourceFieldUuid Record identifier field on the searched record type, used for generating
 *                          filters on the query results.
 * @param searchTerm The string that will be passed to the semantic search
 * @param relationshipPath List of uuids pointing to the record fields used to connect the base record type to the
 *                         searched field. May be an empty list
 */
public record SemanticSearchQueryTransformationMetadata(SupportsReadOnlyReplicatedRecordType recordType,
                                                        String searchFieldUuid,
                                                        String idSourceFieldUuid,
                                                        String searchTerm,
                                                        List<String> relationshipPath) {
}
