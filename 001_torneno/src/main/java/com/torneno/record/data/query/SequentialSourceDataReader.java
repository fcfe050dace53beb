package com.torneno.record.data.query;

import com.torneno.record.datasync.error.SourceExceptionTranslator;

/**
 * Callers start with getInitialCursor, then feed each returned next cursor back into readNext
 * while isMoreDataAvailable is true. The cursor type C ties a reader to its own batches.
 */
public interface SequentialSourceDataReader<C extends Cursor> extends SourceDataReader {
    /**
     * Get the initial cursor for a sequential read.
     *
     * @return initial cursor to kick off a sequential read operation
     */
    C getInitialCursor();

    /**
     * The initial cursor of an incremental read that resumes from the start time (epoch ms) of the
     * last successful sync. A reader that cannot filter by time starts from the beginning, so
     * every row is read again.
     */
    default C getInitialCursor(Long lastSuccessfulSyncStartTime) {
        return getInitialCursor();
    }

    /**
     * Read the next batch of data from the current cursor and get a cursor for the next read operation.
     *
     * @param currCursor The cursor to be used to read the current batch of data. You should use this cursor to know what
     *                   data to read from the source.
     * @param numRowsToReturn number of rows for this batch
     * @return the batch will all the batch data and the next cursor to be used for the next read operation (see {@link BatchWithCursor}).
     */
    BatchWithCursor<C> readNext(final C currCursor, final int numRowsToReturn);

    /**
     * The preview form: reads a page, from the cursor's start index, of only the first
     * previewGridLimit rows of the source.
     */
    BatchWithCursor<C> readNext(final C currCursor, final int numRowsToReturn, final int previewGridLimit);

    /**
     * Get the {@link SourceExceptionTranslator} corresponding to the underlying source
     */
    SourceExceptionTranslator getSourceExceptionTranslator();
}
