/*
 * Copies the id, the query details and their SHA-256 value from a read-only query details entity
 * into a new DTO built with the type service. A null entity is rejected with a
 * NullPointerException carrying a message. The list overload converts each element in order, so a
 * null element fails the whole list the same way.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.RecordQueryDetailsDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordQueryDetailsToDtoConverterImpl implements RecordQueryDetailsToDtoConverter {
    private final TypeService typeService;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "typeService is not being mutated here")
    public RecordQueryDetailsToDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    public RecordQueryDetailsDto convert(ReadOnlyRecordQueryDetails recordQueryDetails) {
        Objects.requireNonNull(recordQueryDetails, "RecordQueryDetails cannot be null");

        // Each call creates a fresh DTO, so converted objects never share state with each other or
        // with the entity beyond the copied field values.
        RecordQueryDetailsDto dto = new RecordQueryDetailsDto(typeService);
        dto.setId(recordQueryDetails.getId());
        dto.setQueryDetails(recordQueryDetails.getQueryDetails());
        dto.setQueryDetailsSha256(recordQueryDetails.getQueryDetailsSha256());
        return dto;
    }

    public List<RecordQueryDetailsDto> convert(List<? extends ReadOnlyRecordQueryDetails> recordQueryDetails) {
        // Output order and size match the input, e.g. three entities give three DTOs in the same
        // order; calling this with a null list throws from stream().
        return recordQueryDetails
                .stream()
                .map(this::convert)
                .collect(Collectors.toList());
    }
}
