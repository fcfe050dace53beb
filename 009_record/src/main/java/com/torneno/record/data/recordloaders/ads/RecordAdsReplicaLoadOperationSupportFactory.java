package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.DataClient;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;

/**
 * Creates a new operation support per call. All instances share one DataClient.
 */
public class RecordAdsReplicaLoadOperationSupportFactory implements RecordReplicaLoadOperationSupportFactory {

  private final DataClient dataClient;

  public RecordAdsReplicaLoadOperationSupportFactory(final DataClient dataClient) {
    this.dataClient = dataClient;
  }

  @Override
  public RecordReplicaLoadOperationSupport get(final CustomFieldEvaluator customFieldEvaluator,
      final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata) {
    return new RecordAdsReplicaLoadOperationSupport(dataClient, attributesMetadata, customFieldEvaluator);
  }
}
