package com.torneno.record.data.recordloaders;

import com.appian.data.client.binge.api.BingeOperation;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.service.ReplicaLoadTargetFieldsProvider;

/**
 * Gets an implementation of {@link RecordReplicaLoadOperationSupport} or {@link RecordReplicaBulkLoadOperationSupport}
 */
public interface RecordReplicaLoadOperationSupportFactory {

  /**
   * @param customFieldEvaluator custom field evaluator used for transforming the data
   * @param primaryKeyFieldUuid uuid for the primary key field of the record type being operated on
   * @return the operation support
   */
  RecordReplicaLoadOperationSupport get(CustomFieldEvaluator customFieldEvaluator,
      String primaryKeyFieldUuid);

  /**
   * @param primaryKeyFieldUuid uuid for the primary key field of the record type being operated on
   * @return the operation support with no custom field evaluator
   */
  default RecordReplicaLoadOperationSupport get(String primaryKeyFieldUuid) {
    // Passes null for the evaluator, so every implementation of the two-argument get must accept a
    // null CustomFieldEvaluator. This overload returns a plain RecordReplicaLoadOperationSupport.
    // The bulk variant has no such shortcut and always takes the binge operation, record type and
    // fields provider explicitly.
    return get(null, primaryKeyFieldUuid);
  }

  /**
   * @param customFieldEvaluator custom field evaluator used for transforming the data
   * @param bingeOperation binge operation
   * @param recordType record type being operated on
   * @param primaryKeyFieldUuid uuid for the primary key field of the record type being operated on
   * @param replicaLoadTargetFieldsProvider source and target field provider filtered on by read only fields
   * @return bulk load operation support
   */
  RecordReplicaBulkLoadOperationSupport get(CustomFieldEvaluator customFieldEvaluator, BingeOperation bingeOperation,
      SupportsReadOnlyReplicatedRecordType recordType, String primaryKeyFieldUuid, ReplicaLoadTargetFieldsProvider replicaLoadTargetFieldsProvider);

}
