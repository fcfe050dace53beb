package com.torneno.record.data.query;

import com.torneno.record.datasync.error.SourceExceptionTranslator;

import java.util.List;
import java.util.Set;

/**
 * Interface for specialized implementations of {@link SourceDataReader}.
 *
 * Allows data to be retrieved from the source via IDs of the rows requested.
 */
public interface ByIdSourceDataReader extends SourceDataReader {
    /**
     * Reads all the data for the source for the given IDs
     *
     * @param ids IDs to query from the source
     * @return {@link Batch} containing all the data pulled from the source
     */
    Batch read(final Set<Object> ids);

    /**
     * Reads all the data for the source for the given IDs
     *
     * @param fields the fields (column names) to read with the source data
     * @param idField the name of the ID column to query data with
     * @param ids IDs to query from the source
     * @return {@link Batch} containing the data pulled from the source; the rows will only include data for the given field names
     */
    Batch read(final List<String> fields, final String idField, final Set<Object> ids);

    /**
     * Get the {@link SourceExceptionTranslator} corresponding to the underlying source
     */
    SourceExceptionTranslator getSourceExceptionTranslator();
}
