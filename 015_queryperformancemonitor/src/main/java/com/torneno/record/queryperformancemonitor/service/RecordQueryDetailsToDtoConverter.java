/*
 * Converts stored query detail rows into RecordQueryDetailsDto objects, one at a time or as a list
 * of any ReadOnlyRecordQueryDetails subtype.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQueryDetails;
import com.torneno.type.cdt.RecordQueryDetailsDto;

import java.util.List;

public interface RecordQueryDetailsToDtoConverter {
    RecordQueryDetailsDto convert(ReadOnlyRecordQueryDetails readOnlyRecordQueryDetails);

    List<RecordQueryDetailsDto> convert(List<? extends ReadOnlyRecordQueryDetails> readOnlyRecordQueryDetailsList);
}
