/*
 * Builds a new RecordQueryAdsExceptionTranslator on every create call, so each translator holds
 * only the resolver passed to it.
 */
package com.torneno.record.data;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

public class RecordQueryAdsExceptionTranslatorFactoryImpl implements RecordQueryAdsExceptionTranslatorFactory {
  @Override
  public RecordQueryAdsExceptionTranslator create(SupportsReplicatedRecordTypeResolver recordTypeResolver) {
    return new RecordQueryAdsExceptionTranslator(recordTypeResolver);
  }
}
