/*
 * Creates a RecordQueryAdsExceptionTranslator bound to a given record type resolver.
 */
package com.torneno.record.data;

import com.torneno.record.domain.resolve.SupportsReplicatedRecordTypeResolver;

public interface RecordQueryAdsExceptionTranslatorFactory {
  RecordQueryAdsExceptionTranslator create(SupportsReplicatedRecordTypeResolver recordTypeResolver);
}
