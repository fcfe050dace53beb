/*
 * Gives the delay in seconds between sync retries and the maximum number of retries.
 */
package com.torneno.record.service;

public interface SyncRecordRetryConfiguration {

  int getRetryDelaySeconds();

  int getMaxRetryCount();
}
