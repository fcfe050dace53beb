package com.torneno.record.data.query;

import java.util.List;
import java.util.Map;

/**
 * A {@link Batch} with some additional data to aid with {@link SequentialSourceDataReader}s that read data in batches.
 *
 * {@link SequentialSourceDataReader}s read data one batch at a time. Typically as part of the read operation your
 * implementation may fetch a new client cursor from the source. Your implementation will then return a {@link BatchWithCursor}
 * upon reading. This signals to the code reading the data that it needs to make another call with the new cursor. Other
 * properties of a {@link BatchWithCursor} help with determining if more data is available and the number of rows in the batch.
 *
 * @param <C> An implementation of {@link Cursor}; specifies how sequential reads are communicated with a different client.
 */
public class BatchWithCursor<C extends Cursor> extends Batch {
    /**
     * Set by the reader, not derived from rows, so an empty batch can still report more data.
     */
    private final boolean isMoreDataAvailable;
    private final C nextCursor;

    /**
     * Constructs a new instance with the given batch data and cursor.
     * @param rows batch data
     * @param isMoreDataAvailable whether or not there is more data available from the source
     * @param nextCursor {@link Cursor} can be used a variety of ways specific to your use case (e.g. deciding when to paginate duriung the next read operation). To reiterate, you
     *                   can do whatever you want with Cursor to make your life easier. Just know its purpose is to be reusable between reads.
     */
    public BatchWithCursor(final List<Map<String, Object>> rows, final boolean isMoreDataAvailable, final C nextCursor) {
        // Always uses the single-argument Batch constructor, so getTotalCount returns
        // TOTAL_COUNT_UNAVAILABLE for every cursor batch.
        super(rows);
        this.isMoreDataAvailable = isMoreDataAvailable;
        // Passed to the next readNext call to continue the read.
        this.nextCursor = nextCursor;
    }

    /**
     * @return the cursor to be used for the next read operation
     */
    public C getNextCursor() {
        return nextCursor;
    }

    /**
     * @return whether or not there is more data available from the source
     */
    public boolean isMoreDataAvailable() {
        return isMoreDataAvailable;
    }
}
