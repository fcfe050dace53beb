/*
 * Converts a list of any ReadOnlyRecordQuerySummary subtype into RecordQuerySummaryDto objects.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.type.cdt.RecordQuerySummaryDto;

import java.util.List;

public interface RecordQuerySummaryToDtoConverter {
    List<RecordQuerySummaryDto> convert(List<? extends ReadOnlyRecordQuerySummary> readOnlyRecordQuerySummaryList);
}
