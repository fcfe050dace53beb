/*
 * Reader variant that fetches a limited number of rows for previewing.
 */
package com.torneno.record.data.query;

public interface PreviewSourceDataReader extends SourceDataReader {
    Batch readPreview(final int numRowsToPreview);
}
