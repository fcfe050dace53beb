/*
 * Reads specific records by id from a record type's source and converts the rows into a record
 * batch. Reading, evaluator construction and conversion all run inside an admin security context.
 * Conversion first builds a mapping from source field names to record field UUIDs, then rewrites
 * the source batch with it while counting invalid values. Those counts go to the metrics logger
 * together with the source type, subtype and load context. An empty id set returns early, before
 * any source access.
 */
package com.torneno.record.replicaupdate;

import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.customfields.CustomFieldEvaluatorFactory;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.ByIdSourceDataReader;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupportFactory;
import com.torneno.record.data.recordloaders.RecordTypeDataLoadService;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.metrics.RecordReplicaLoadMetricsLogger;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.security.auth.SpringSecurityContext;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class ByIdTransformingSourceReader {
  private static final Logger LOG = Logger.getLogger(ByIdTransformingSourceReader.class);
  private final CustomFieldEvaluatorFactory customFieldEvaluatorFactory;
  private final SpringSecurityContext springSecurityContext;
  private final RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger;
  private final RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory;

  public ByIdTransformingSourceReader(CustomFieldEvaluatorFactory customFieldEvaluatorFactory,
      SpringSecurityContext springSecurityContext, RecordReplicaLoadMetricsLogger recordReplicaLoadMetricsLogger,
      RecordReplicaLoadOperationSupportFactory loadOperationSupportFactory) {
    this.customFieldEvaluatorFactory = customFieldEvaluatorFactory;
    this.springSecurityContext = springSecurityContext;
    this.recordReplicaLoadMetricsLogger = recordReplicaLoadMetricsLogger;
    this.loadOperationSupportFactory = loadOperationSupportFactory;
  }

  public Batch read(ByIdSourceDataReader sourceReader, SupportsReadOnlyReplicatedRecordType recordTypeDefinition,
      Set<Object> recordIds, ReplicaLoadContext replicaLoadContext)
      throws RecordTypeDataLoadService.RecordDataLoaderException {
    // The empty case returns before the admin context is entered or the source configuration is
    // read, so no reader, evaluator or metrics call happens and the result has total count 0.
    if (recordIds.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Fetched no record rows from the source because no recordIds were provided for record type "
            + recordTypeDefinition.getName());
      }
      // return empty data instead of retrieving all the source data
      return new Batch(ImmutableList.of(), 0);
    }
    ReadOnlyRecordSource source = recordTypeDefinition.getSourceConfiguration();

    // Run the source reader calls as admin
    return springSecurityContext.runAsAdmin(() -> {
      // Rows come back keyed by source field names and are only re-keyed by the conversion below.
      Batch batchWithSourceFieldNames = sourceReader.read(recordIds);

      // A new evaluator is built on every call from the record type's UUID and source. The support
      // object is tied to that evaluator and to the UUID of the field used as the record id.
      CustomFieldEvaluator customFieldEvaluator = customFieldEvaluatorFactory.buildEvaluator(
          recordTypeDefinition.getUuid(), source);
      RecordReplicaLoadOperationSupport recordReplicaLoadOperationSupport = loadOperationSupportFactory.get(
          customFieldEvaluator, recordTypeDefinition.getRecordIdSourceField().getUuid());
      // Map source field names to record field UUIDs
      Map<String, String> sourceFieldNameToRecordFieldUuid =
          recordReplicaLoadOperationSupport.makeSourceFieldToRecordFieldUuidMapping(source);
      // Convert the returned batch to a record batch while tracking invalid ADS values
      RecordReplicaLoadOperationSupport.SourceBatchConversionResult batchConversionResult =
          recordReplicaLoadOperationSupport.convertSourceBatchToRecordBatch(batchWithSourceFieldNames,
              sourceFieldNameToRecordFieldUuid, false);
      // Only the converted rows are kept; the invalid-value counts are sent to the metrics logger
      // next and are not returned.
      List<Map<String, Object>> dataWithSourceFieldUuids = batchConversionResult.getResult().getRows();
      recordReplicaLoadMetricsLogger.logInvalidAdsValues(source.getSourceType(), source.getSourceSubType(),
          replicaLoadContext, batchConversionResult.getInvalidValueMetricCounts());

      if (LOG.isDebugEnabled()) {
        LOG.debug("Fetched "
            + batchWithSourceFieldNames.getTotalCount()
            + " record rows from the source"
            + " for the "
            + recordTypeDefinition.getName()
            + " record type given the following recordIds: "
            + recordIds);
      }

      // The total count comes from the unconverted source batch, so it is what the source
      // reported, whatever conversion did to the rows.
      return new Batch(dataWithSourceFieldUuids, batchWithSourceFieldNames.getTotalCount());
    });
  }
}
