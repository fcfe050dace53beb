/*
 * Converts query parameters to and from the JSON form used by the query performance monitor,
 * wrapping each conversion in a debug tracing span that try-with-resources closes. Writing wraps
 * plain parameters in RecordQueryDetailsFromParameters and, unless the filter value storage toggle
 * is on, strips filter values before serializing through QueryRecordRequestJsonConversionHelper.
 * Reading has two variants: one always strips filter values after parsing, the other returns them
 * as stored.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.config.QueryPerformanceMonitorToggleConfiguration;
import com.torneno.record.queryperformancemonitor.entities.QueryDetailsFromParameters;
import com.torneno.record.queryperformancemonitor.entities.RecordQueryDetailsFromParameters;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class RecordQueryDetailsJsonConverter{
    private final RecordQueryDetailsValueRemover recordQueryDetailsValueRemover;
    private final QueryPerformanceMonitorToggleConfiguration toggleConfiguration;
    private final SafeTracer tracer;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "DetailsValueRemover is not being mutated here")
    public RecordQueryDetailsJsonConverter(RecordQueryDetailsValueRemover recordQueryDetailsValueRemover,
                                           QueryPerformanceMonitorToggleConfiguration toggleConfiguration,
                                           SafeTracer tracer) {
        this.recordQueryDetailsValueRemover = recordQueryDetailsValueRemover;
        this.toggleConfiguration = toggleConfiguration;
        this.tracer = tracer;
    }

    public String convertToJSON(QueryParameters queryParameters) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsJsonConverter#convertToJSON")) {
            QueryDetailsFromParameters recordQueryDetailsFromParameters;

            // Instances already of this type are reused and others are wrapped, so the serialized
            // form always matches RecordQueryDetailsFromParameters, the class both read methods
            // deserialize into.
            if (queryParameters instanceof RecordQueryDetailsFromParameters) {
                recordQueryDetailsFromParameters = (RecordQueryDetailsFromParameters) queryParameters;
            } else {
                recordQueryDetailsFromParameters = new RecordQueryDetailsFromParameters(queryParameters);
            }
            // With the toggle off, filter values never reach the JSON.
            if (!toggleConfiguration.isQueryFilterValueStorageEnabled()) {
                recordQueryDetailsFromParameters = recordQueryDetailsValueRemover.removeFilterValues(recordQueryDetailsFromParameters);
            }
            return QueryRecordRequestJsonConversionHelper.toJson(recordQueryDetailsFromParameters);
        }
    }

    public QueryDetailsFromParameters convertFromJSON(String recordQueryDetailsParametersJSON){
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsJsonConverter#convertFromJSON")) {
            QueryDetailsFromParameters queryDetailsFromParameters = QueryRecordRequestJsonConversionHelper.fromJson(recordQueryDetailsParametersJSON, RecordQueryDetailsFromParameters.class);
            // Filter values are stripped whatever the toggle says, so callers of this method never
            // see them even if the stored JSON contains them.
            queryDetailsFromParameters = recordQueryDetailsValueRemover.removeFilterValues(queryDetailsFromParameters);
            return queryDetailsFromParameters;
        }
    }

    public QueryDetailsFromParameters convertFromJsonWithFilterValues(String recordQueryDetailsParametersJSON){
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsJsonConverter#convertFromJsonWithFilterValues")) {
            // No stripping here: filter values come back exactly as stored, which means they are
            // present only if they were written while the toggle was on.
            return QueryRecordRequestJsonConversionHelper.fromJson(recordQueryDetailsParametersJSON, RecordQueryDetailsFromParameters.class);
        }
    }
}
