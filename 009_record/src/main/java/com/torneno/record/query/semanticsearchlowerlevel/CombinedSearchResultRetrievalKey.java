package com.torneno.record.query.semanticsearchlowerlevel;

import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.List;

/**
 * Data structure to hold all the information we need to map a record to a search result.
 * @param recordType The record type of the record
 * @param recordId The id of the record
 * @param relationshipPathUuids The relationship path from the base record type to this record type
 *                              For example, if we were looking for all associated Employees to
 *                              their tickets, the relationshipPathUuids would be
 *                              ['employeeToTickets', 'ticketToEmployee'].
 */
public record CombinedSearchResultRetrievalKey(
    SupportsReadOnlyReplicatedRecordType recordType,
    List<String> relationshipPathUuids,
    String recordId
)
{}
