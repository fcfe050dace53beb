/*
 * Exposes a binge operation and a binge id string.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.binge.api.BingeOperation;

public interface SyncTransactionMetadata {

  BingeOperation bingeOperation();

  String bingeId();
}
