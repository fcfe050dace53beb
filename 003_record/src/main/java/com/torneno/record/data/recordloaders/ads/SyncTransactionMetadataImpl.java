/*
 * Immutable record pairing a BingeOperation with its bingeId as SyncTransactionMetadata.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.binge.api.BingeOperation;

public record SyncTransactionMetadataImpl(BingeOperation bingeOperation, String bingeId) implements SyncTransactionMetadata {}
