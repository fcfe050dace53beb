/*
 * Declares how raw failures, and data service failures in particular, become sync exceptions.
 * Overloads add one record type, or a set of them, as context for naming the affected field.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsException;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.util.Set;

/**
 * Maps exceptions raised during a data sync to RecordDataSyncException subtypes (see
 * RecordAdsExceptionTranslatorImpl).
 */
public interface RecordAdsExceptionTranslator {

  /**
   * Returns the translated exception rather than throwing it, so the caller decides whether to
   * throw.
   */
  RecordDataSyncException translateException(Exception e);

  RecordDataSyncException translateException(Exception e, SupportsReadOnlyReplicatedRecordType recordType);

  /** Names a field of the record type whose table the error reports, if one of recordTypes owns it. */
  RecordDataSyncException translateAdsException(AdsException e, Set<SupportsReadOnlyReplicatedRecordType> recordTypes);

  RecordDataSyncException translateAdsException(AdsException e);

  RecordDataSyncException translateAdsException(AdsException e, SupportsReadOnlyReplicatedRecordType recordType);
}
