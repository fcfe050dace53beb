/*
 * Builds ADS replica load supports around one DataClient. The row-level support is created from
 * the client and the custom field evaluator. The bulk variant wraps a fresh row-level support
 * together with the Binge operation, the record type and the target fields provider.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.appian.data.client.binge.api.BingeOperation;
import com.torneno.record.data.recordloaders.RecordReplicaBulkLoadOperationSupport;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;

public class RecordAdsReplicaLoadOperationSupportFactory implements RecordReplicaLoadOperationSupportFactory {

  private final DataClient dataClient;

  public RecordAdsReplicaLoadOperationSupportFactory(final DataClient dataClient) {
    this.dataClient = dataClient;
  }

  @Override
  public RecordReplicaLoadOperationSupport get(final CustomFieldEvaluator customFieldEvaluator,
      final String primaryKeyFieldUuid) {
    // No attributes metadata is supplied here, so the support's mutation building has no
    // field-to-attribute lookup to draw on.
    return new RecordAdsReplicaLoadOperationSupport(dataClient, null, customFieldEvaluator);
  }

  @Override
  public RecordReplicaBulkLoadOperationSupport get(final CustomFieldEvaluator customFieldEvaluator,
      final BingeOperation bingeOperation, final SupportsReadOnlyReplicatedRecordType recordType,
      final String primaryKeyFieldUuid, final ReplicaLoadTargetFieldsProvider targetFieldsProvider) {
    // Each bulk support gets its own new row-level support, built through the method above.
    return new RecordAdsBulkLoadOperationSupport(get(customFieldEvaluator, primaryKeyFieldUuid), bingeOperation,
        recordType, targetFieldsProvider);
  }
}
