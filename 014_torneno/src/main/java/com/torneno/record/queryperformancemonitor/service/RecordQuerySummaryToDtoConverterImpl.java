/*
 * Maps read-only query summary entities one to one onto RecordQuerySummaryDto objects, keeping the
 * input order. The public list method streams each element through the private single-item
 * mapping. Every DTO is created with the TypeService given to the constructor.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.RecordQuerySummaryDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordQuerySummaryToDtoConverterImpl implements RecordQuerySummaryToDtoConverter {
    private final TypeService typeService;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "typeService is not being mutated here")
    public RecordQuerySummaryToDtoConverterImpl(TypeService typeService) {
        this.typeService = typeService;
    }

    @Override
    public List<RecordQuerySummaryDto> convert(final List<? extends ReadOnlyRecordQuerySummary> recordQuerySummaries) {
        // An empty input gives an empty list. A null element stops the whole conversion with the
        // exception thrown below.
        return recordQuerySummaries.stream().map(this::convert).collect(Collectors.toList());
    }

    private RecordQuerySummaryDto convert(final ReadOnlyRecordQuerySummary recordQuerySummary) {
        // Fails fast with a NullPointerException carrying this message, before any getter is
        // called on the element.
        Objects.requireNonNull(recordQuerySummary, "RecordQuerySummary cannot be null");
        RecordQuerySummaryDto dto = new RecordQuerySummaryDto(typeService);
        dto.setQueryUuid(recordQuerySummary.getQueryUuid());
        // The start time is converted to a double for the DTO, so 1500 becomes 1500.0. A null
        // start time stays null instead of throwing on doubleValue.
        dto.setStartTime(recordQuerySummary.getStartTime() == null ? null : recordQuerySummary.getStartTime().doubleValue());
        // The remaining fields go to the DTO setters exactly as the entity getters return them,
        // nulls included.
        dto.setExecutionTime(recordQuerySummary.getExecutionTime());
        dto.setWaitTime(recordQuerySummary.getWaitTime());
        dto.setErrorCode(recordQuerySummary.getErrorCode());
        dto.setIssuer(recordQuerySummary.getIssuer());
        dto.setTraceId(recordQuerySummary.getTraceId());
        dto.setTopDesignObjectUuid(recordQuerySummary.getTopDesignObjectUuid());
        dto.setCurrentDesignObjectUuid(recordQuerySummary.getCurrentDesignObjectUuid());
        dto.setRecordTypeUuid(recordQuerySummary.getRecordTypeUuid());
        dto.setQuerySource(recordQuerySummary.getQuerySource());
        dto.setQueryDetailsId(recordQuerySummary.getQueryDetailsId());
        return dto;
    }

}
