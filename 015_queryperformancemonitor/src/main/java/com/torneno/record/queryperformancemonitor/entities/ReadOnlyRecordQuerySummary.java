/*
 * Read-only accessors for one recorded query summary: identifiers, start time, execution and wait
 * times, error code, issuer, trace, design objects, record type, source, details id and origin.
 */
package com.torneno.record.queryperformancemonitor.entities;

import com.torneno.record.queryperformancemonitor.service.RecordQueryOrigin;

public interface ReadOnlyRecordQuerySummary {

    String getQueryUuid();

    Long getStartTime();

    Integer getExecutionTime();

    Integer getWaitTime();

    String getErrorCode();

    String getIssuer();

    String getTraceId();

    String getTopDesignObjectUuid();

    String getCurrentDesignObjectUuid();

    String getRecordTypeUuid();

    String getQuerySource();

    Integer getQueryDetailsId();

    RecordQueryOrigin getQueryOrigin();
}
