/*
 * Converts an ADS client exception into a runtime exception, given the record type being read.
 */
package com.torneno.record.data;

import com.appian.data.client.AdsException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

public interface TranslatesAdsExceptions {

  RuntimeException translate(AdsException adsException, SupportsReadOnlyReplicatedRecordType currentRecordType);
}
