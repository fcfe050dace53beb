/*
 * Loads stored query parameters by id and turns them into map values for display.
 * getQueryDetailsMapFromId reads the parameters and hands them to getQueryDetailsMapFromParams.
 * That method looks up the record type by the parameters' UUID, picks a syntax builder for the
 * query source and renders the query as a string in the current locale. The string goes into a
 * one-entry map under "syntaxString". When the query is missing or the record type is not found,
 * that entry holds the localized stripped-filter placeholder instead. getQueryParametersMap
 * returns the raw parameters through the value converter, or an empty map when there is no query.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.query.QueryParameters;
import com.torneno.record.queryperformancemonitor.querysyntax.QuerySyntaxBuilderFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Optional;

import org.apache.log4j.Logger;

public class RecordQueryDetailsServiceImpl implements RecordQueryDetailsService {

    private static final Logger LOG = Logger.getLogger(RecordQueryDetailsServiceImpl.class);
    /**
     * Single key paired by wrapInMapValue with exactly one string value, so each map built there
     * has one entry, "syntaxString".
     */
    private static final String[] KEYS = {"syntaxString"};

    private final transient RecordQueryMonitoringReadService recordQueryMonitoringReadService;
    private final transient QuerySyntaxRecordTypeService querySyntaxRecordTypeService;
    private final SafeTracer tracer;
    private final ServiceContextProvider serviceContextProvider;
    private final transient QueryParametersValueConverter queryParametersValueConverter;
    private final transient QuerySyntaxBuilderFactory recordQuerySyntaxBuilderFactory;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RecordQueryDetailsServiceImpl(
            RecordQueryMonitoringReadService recordQueryMonitoringReadService,
            SafeTracer tracer,
            ServiceContextProvider serviceContextProvider,
            QueryParametersValueConverter queryParametersValueConverter,
            QuerySyntaxBuilderFactory recordQuerySyntaxBuilderFactory,
            QuerySyntaxRecordTypeService querySyntaxRecordTypeService) {
        this.recordQueryMonitoringReadService = recordQueryMonitoringReadService;
        this.querySyntaxRecordTypeService = querySyntaxRecordTypeService;
        this.tracer = tracer;
        this.serviceContextProvider = serviceContextProvider;
        this.queryParametersValueConverter = queryParametersValueConverter;
        this.recordQuerySyntaxBuilderFactory = recordQuerySyntaxBuilderFactory;
    }

    @Override
    public Value<ImmutableDictionary> getQueryDetailsMapFromId(Long queryDetailsId, RecordQuerySource recordQuerySource) {
        // try-with-resources closes the debug span whether the lookup and formatting return
        // normally or throw.
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsServiceImpl#getQuerySyntax")) {
            QueryParameters queryParameters = recordQueryMonitoringReadService.getQueryParameters(queryDetailsId);

            return getQueryDetailsMapFromParams(queryParameters, recordQuerySource, queryDetailsId);
        }
    }

    /**
     * Unlike getQueryDetailsMapFromParams, a missing query yields an empty map rather than the
     * placeholder, so callers must handle a map with no keys.
     */
    public Value<ImmutableDictionary> getQueryParametersMap(Long queryDetailsId) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsServiceImpl#getQueryParametersMap")) {
            QueryParameters queryParameters = recordQueryMonitoringReadService.getQueryParameters(queryDetailsId);

            if (queryParameters == null || queryParameters.getQuery() == null) {
                LOG.debug(String.format("Received QueryParameters with empty Query. queryDetailsId=%s", queryDetailsId));
                // Empty key and value arrays of equal length (zero) build a map with no entries.
                return Type.MAP.valueOf(new ImmutableDictionary(new String[]{}, new Value[]{}));
            }

            return queryParametersValueConverter.toValue(queryParameters);
        }
    }

    public Value<ImmutableDictionary> getQueryDetailsMapFromParams(QueryParameters queryParameters, RecordQuerySource recordQuerySource, Long queryDetailsId) {
        try (CloseableSpan span = tracer.createDebugCloseableSpan("RecordQueryDetailsServiceImpl#getQueryDetailsMapFromValue")) {
            // A null parameters object and parameters without a query are treated alike; both are
            // logged at debug level with the id and answered with the placeholder rather than an
            // error.
            if (queryParameters == null || queryParameters.getQuery() == null) {
                LOG.debug(String.format("Received QueryParameters with empty Query. queryDetailsId=%s", queryDetailsId));
                return wrapInMapValue(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(getLocale()));
            }

            String recordTypeUuid = queryParameters.getRecordTypeUuid();
            Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition = querySyntaxRecordTypeService.getRecordTypeDefinitionByUuid(recordTypeUuid);

            // A UUID that resolves to no record type definition also falls back to the placeholder
            // instead of failing the syntax build.
            if (recordTypeDefinition.isEmpty()) {
                return wrapInMapValue(QueryPerformanceMonitorI18NHelper.getLocalizedStrippedFilterValue(getLocale()));
            }

            return wrapInMapValue(getFormattedExpressionString(recordTypeDefinition.get(), queryParameters, recordQuerySource));
        }
    }

    private String getFormattedExpressionString(
            ReadOnlyRecordTypeDefinition recordTypeDefinition,
            QueryParameters queryParameters,
            RecordQuerySource recordQuerySource) {
        Locale locale = getLocale();

        // The builder is chosen per call from the query source, so the same parameters can render
        // differently depending on where the query came from.
        return recordQuerySyntaxBuilderFactory.getBuilder(recordQuerySource).buildSyntax(recordTypeDefinition, queryParameters, locale).toString();
    }

    private static Value<ImmutableDictionary> wrapInMapValue(String querySyntax) {
        return Type.MAP.valueOf(new ImmutableDictionary(KEYS, new Value[]{Type.STRING.valueOf(querySyntax)}));
    }

    private Locale getLocale() {
        // The locale is read from the current service context on every call rather than cached, so
        // output follows the locale of whichever request is running.
        return serviceContextProvider.get().getLocale();
    }
}
