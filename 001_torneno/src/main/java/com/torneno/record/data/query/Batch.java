/*
 * Holds one batch of rows read from a source, each row a map from column name to value, plus an
 * optional total count that falls back to a sentinel when the source gives none.
 */
package com.torneno.record.data.query;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Map;

public class Batch {
    @VisibleForTesting
    public static final int TOTAL_COUNT_UNAVAILABLE = -1;

    private final List<Map<String, Object>> rows;
    /**
     * Total rows in the source, not in this batch; numRows gives the batch size.
     */
    private final int totalCount;

    public Batch(final List<Map<String, Object>> rows) {
        this(rows, TOTAL_COUNT_UNAVAILABLE);
    }

    public Batch(final List<Map<String, Object>> rows, final int totalCount) {
        this.rows = rows;
        this.totalCount = totalCount;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public Map<String, Object> getRow(final int index) {
        return rows.get(index);
    }

    public int numRows() {
        return rows.size();
    }

    public int getTotalCount() {
        return totalCount;
    }
}
