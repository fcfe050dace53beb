/*
 * Functional factory creating an AdsWriteService for a bulk-load context, given a RetryListener.
 */
package com.torneno.record.data.write;

import com.torneno.record.data.recordloaders.BulkLoadContext;
import com.torneno.record.data.sourceloaders.RetryListener;

@FunctionalInterface
public interface AdsWriteServiceSupplier {
  AdsWriteService get(BulkLoadContext bulkLoadContext, RetryListener retryListener);
}
