/*
 * Base for by-id readers: each public read overload runs a subclass hook inside a debug tracing
 * span and passes any exception to the translator, throwing whatever it returns. Subclasses supply
 * readInnerAllColumns, and the column-selecting path falls back to it unless overridden.
 */
package com.torneno.record.sources.systemconnector.shared;

import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.datasync.error.SourceExceptionTranslator;
import com.torneno.tracing.TracingHelper;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Set;

public abstract class ExceptionHandlingByIdSourceDataReader implements ByIdSourceDataReader {
    /**
     * Protected so subclasses can translate errors raised outside the read methods too.
     */
    protected final SourceExceptionTranslator sourceExceptionTranslator;

    public ExceptionHandlingByIdSourceDataReader(SourceExceptionTranslator sourceExceptionTranslator) {
        this.sourceExceptionTranslator = sourceExceptionTranslator;
    }

    @Override
    public Batch read(Set<Object> primaryKeyValues) {
        try {
            return TracingHelper.callableWithTracingDebug("ExceptionHandlingByIdSourceDataReader#readInnerAllColumns",
                () -> readInnerAllColumns(primaryKeyValues)).call();
        } catch (final Exception exception) {
            // Catching Exception covers checked and unchecked failures alike, including any raised
            // by the tracing wrapper itself.
            throw sourceExceptionTranslator.translateSourceException(exception);
        }
    }

    @Override
    public Batch read(List<String> selectColumns, String primaryKeyColumnName, Set<Object> primaryKeyValues) {
        try {
            return TracingHelper.callableWithTracingDebug("ExceptionHandlingByIdSourceDataReader#readInnerSpecifiedColumns",
                () -> readInnerSpecifiedColumns(selectColumns, primaryKeyColumnName, primaryKeyValues)).call();
        } catch (final Exception exception) {
            throw sourceExceptionTranslator.translateSourceException(exception);
        }
    }

    /**
     * The default ignores selectColumns and primaryKeyColumnName, so callers get every column;
     * override this to narrow the query.
     */
    protected Batch readInnerSpecifiedColumns(List<String> selectColumns, String primaryKeyColumnName, Set<Object> primaryKeyValues) throws Exception {
        // default to all columns if not implemented
        return readInnerAllColumns(primaryKeyValues);
    }

    /**
     * Implementations may throw checked exceptions freely, because both read methods translate
     * them.
     */
    @VisibleForTesting
    protected abstract Batch readInnerAllColumns(Set<Object> primaryKeyValues) throws Exception;

    public SourceExceptionTranslator getSourceExceptionTranslator() {
        return sourceExceptionTranslator;
    }

}
