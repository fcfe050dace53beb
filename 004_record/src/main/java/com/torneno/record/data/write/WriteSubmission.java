/*
 * Immutable record carrying one read batch, rows read so far, and a more-data flag.
 */
package com.torneno.record.data.write;

import com.torneno.record.data.query.Batch;

public record WriteSubmission(int totalNumRowsRead, Batch batchResult, boolean isMoreDataAvailable) {
}
