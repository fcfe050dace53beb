/*
 * Prepares and writes record data for the ADS replica. Source rows are renamed from source field
 * names to record field UUIDs, and custom field results are added. Values outside ADS type limits
 * are clamped, and each clamp is counted by category across the batch. Each record row is then
 * turned into an ADS mutation keyed by attribute UUIDs, with an upsert key built from the record
 * ID attribute. The mutations are written in batches, and the first failed batch's error is
 * rethrown. The attributes metadata supplies the field-to-attribute lookup and the record ID and
 * is-live attribute UUIDs used by the mutation step.
 */
package com.torneno.record.data.recordloaders.ads;

import com.appian.data.client.AdsTypeLimits;
import com.appian.data.client.DataClient;
import com.appian.data.client.Query;
import com.torneno.record.customfields.CustomFieldEvaluationResult;
import com.torneno.record.customfields.CustomFieldEvaluator;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.recordloaders.RecordReplicaLoadOperationSupport;
import com.torneno.record.domain.ReadOnlyRecordReplicaAttributesMetadata;
import com.torneno.record.metrics.RecordAdsInvalidValueMetricCategory;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.types.ads.AttrRef;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

public class RecordAdsReplicaLoadOperationSupport implements RecordReplicaLoadOperationSupport {

  private final DataClient dataClient;

  /**
   * Read only by the mutation builder, which requires the record ID attribute UUID to be present
   * because it calls get() on that Optional.
   */
  private final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata;

  private final CustomFieldEvaluator customFieldEvaluator;

  @VisibleForTesting
  public RecordAdsReplicaLoadOperationSupport(final DataClient dataClient, final ReadOnlyRecordReplicaAttributesMetadata attributesMetadata, final CustomFieldEvaluator customFieldEvaluator) {
    this.dataClient = dataClient;
    this.attributesMetadata = attributesMetadata;
    this.customFieldEvaluator = customFieldEvaluator;
  }

  /**
   * Without an old custom ID, the record ID field appears only inside the "id" upsert map. For
   * example, {f1:"X", f2:5}, where f1 maps to record ID attribute a1, becomes
   * {"id":{"id":null,"a1":"X"}, a2:5}. With old attribute a0, the upsert targets a0 and the value
   * is also written under a1: {"id":{"id":null,"a0":"X"}, a1:"X", a2:5}.
   */
  public Map<String, Object> createMutationForSingleRow(Map<String, Object> row, String oldCustomIdAttrAdsUuid) {
    String currentCustomIdAttrAdsUuid = attributesMetadata.getRecordIdAdsAttributeUuid().get();
    String upsertAttributeAdsUuid = oldCustomIdAttrAdsUuid == null ? currentCustomIdAttrAdsUuid : oldCustomIdAttrAdsUuid;

    // The extra slot leaves room for the is-live flag added after the loop.
    Map<String, Object> adsMutation = new HashMap<>(row.size() + 1);
    // Add each field to the row representation using its AdsUuid instead of its field uuid
    for (Entry<String, Object> field : row.entrySet()) {
      String fieldUuid = field.getKey();
      // The "id" field maps directly to the ADS "id" attribute
      String adsUuid = "id".equals(fieldUuid) ? "id" : attributesMetadata.getAdsUuidByFieldUuid(fieldUuid);
      // Fields whose lookup yields no ADS UUID are left out of the mutation.
      if (adsUuid != null) {
        // Upsert on the old custom id attribute if there is one, otherwise on the current one
        if (adsUuid.equals(currentCustomIdAttrAdsUuid)) {
          Map<String, Object> upsertData = new HashMap<>(2);
          upsertData.put("id", null);
          upsertData.put(upsertAttributeAdsUuid, field.getValue());
          adsMutation.put("id", upsertData);
        }
        if (adsUuid.equals(currentCustomIdAttrAdsUuid) && oldCustomIdAttrAdsUuid == null) {
          // Do not add the carried field.  Instead use "id" so we can upsert
          continue;
        }
        adsMutation.put(adsUuid, field.getValue());
      }
    }

    // Mark every row as live when the record type has an is-live attribute
    if(attributesMetadata.getIsLiveAdsAttributeUuid() != null) {
      // When the record type has an is-live attribute, every mutation sets it to true.
      adsMutation.put(attributesMetadata.getIsLiveAdsAttributeUuid(), true);
    }
    return adsMutation;
  }

  public boolean attributeExists(String adsUuid) {
    // Searches the Attribute space by UUID and confirms an exact string match on the projected
    // uuid; the result is false when nothing matches.
    return dataClient.query(Query.searchSpace("Attribute")
        .filter(Query.Filter.eq(AttrRef.of("uuid"), adsUuid))
        .project("uuid"))
        .stream()
        .anyMatch(adsObject -> adsObject.get("uuid").toString().equals(adsUuid));
  }

  public BatchWriteResult writeRecords(final List<Map<String, Object>> records, String oldCustomIdAttrAdsUuid) {
    // Mutations are built one per input record, in input order.
    final List<Object> secureAdsTransaction = dataToSecureAdsTransaction(records, oldCustomIdAttrAdsUuid);
    BatchWriteResult batchWriteResult = RecordAdsReplicaBatchWriter.batchWrite(dataClient, secureAdsTransaction);
    // Only the first failed batch's error is thrown, so the result is returned only when every
    // batch succeeded.
    if (batchWriteResult.hasFailedWrite()) {
      throw batchWriteResult.getFailedBatches().get(0).getError();
    }
    return batchWriteResult;
  }

  @Override
  public Map<String, String> makeSourceFieldToRecordFieldUuidMapping(final ReadOnlyRecordSource source) {
    // Null source fields are skipped, and a duplicate source field name keeps its first UUID. The
    // LinkedHashMap keeps the source's field order.
    return source.getSourceFieldsReadOnly().stream()
        .filter(Objects::nonNull)  //we don't want an exception because of a null value field that we should just ignore
        .collect(Collectors.toMap(ReadOnlyRecordSourceField::getSourceFieldName, ReadOnlyRecordSourceField::getUuid, (u, v) -> u, LinkedHashMap::new));
  }

  private List<Object> dataToSecureAdsTransaction(final List<Map<String, Object>> records, String oldCustomIdAttrAdsUuid) {
    return records.stream()
        .map(row -> createMutationForSingleRow(row, oldCustomIdAttrAdsUuid))
        .collect(Collectors.toCollection(() -> new ArrayList<>(records.size())));
  }


  /**
   * Unmapped source columns are always dropped, and null values are dropped only when filterNulls
   * is set. With mapping {NAME→u1} and data {NAME:null, AGE:3}, the result is {u1:null} when
   * filterNulls is false and {} when it is true.
   */
  private Map<String, Object> replaceSourceFieldNamesWithRecordFieldUuids(final Map<String, String> sourceFieldToRecordFieldUuid, final Map<String, Object> sourceData, boolean filterNulls) {
    final Map<String, Object> transformedData = Maps.newHashMapWithExpectedSize(sourceData.size());
    sourceData.entrySet().stream()
        .filter(sourceField -> !filterNulls || sourceField.getValue() != null)
        .filter(sourceField -> sourceFieldToRecordFieldUuid.containsKey(sourceField.getKey()))
        .forEach(sourceField -> transformedData.put(sourceFieldToRecordFieldUuid.get(sourceField.getKey()), sourceField.getValue()));
    return transformedData;
  }

  /**
   * Clamps integer, timestamp and date values to the ADS limits, replacing them in place. Strings
   * and other types pass through unchanged. Each replaced value adds one to its category's count,
   * so two timestamps before the minimum add 2 to DATE_AND_TIME_MIN.
   */
  private void makeValuesAdsLegal(Map<String, Object> record, Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
    for (Entry<String, Object> entry : record.entrySet()) {
      Object value = entry.getValue();
      RecordAdsInvalidValueMetricCategory invalidValueMetricCategory = null;
      if (value instanceof String) {
        //no op
      } else if (value instanceof Integer) {
        // Clamp integers below the lowest value ADS accepts
        if ((Integer) value < -2147483647) {
          entry.setValue(-2147483647);
          invalidValueMetricCategory = RecordAdsInvalidValueMetricCategory.INTEGER_MIN;
        }
      } else if (value instanceof Timestamp) {
        long valueMillis = ((Timestamp) value).getTime();
        if (valueMillis < AdsTypeLimits.TIMESTAMP_MIN_VALUE.getTime()) {
          entry.setValue(AdsTypeLimits.TIMESTAMP_MIN_VALUE);
          invalidValueMetricCategory = RecordAdsInvalidValueMetricCategory.DATE_AND_TIME_MIN;
        } else if (valueMillis > AdsTypeLimits.TIMESTAMP_MAX_VALUE.getTime()) {
          entry.setValue(AdsTypeLimits.TIMESTAMP_MAX_VALUE);
          invalidValueMetricCategory = RecordAdsInvalidValueMetricCategory.DATE_AND_TIME_MAX;
        }
      } else if (value instanceof Date) {
        long valueMillis = ((Date) value).getTime();
        if (valueMillis < AdsTypeLimits.DATE_MIN_VALUE.getTime()) {
          entry.setValue(AdsTypeLimits.DATE_MIN_VALUE);
          invalidValueMetricCategory = RecordAdsInvalidValueMetricCategory.DATE_MIN;
        } else if (valueMillis > AdsTypeLimits.DATE_MAX_VALUE.getTime()) {
          entry.setValue(AdsTypeLimits.DATE_MAX_VALUE);
          invalidValueMetricCategory = RecordAdsInvalidValueMetricCategory.DATE_MAX;
        }
      }

      if (invalidValueMetricCategory != null) {
        invalidValueMetricCounts.merge(invalidValueMetricCategory, 1, Integer::sum);
      }
    }
  }

  /**
   * Nulls must be filtered before Collectors.toMap, which throws on null values. Two source names
   * mapped to the same record field UUID make toMap throw on the duplicate key.
   */
  public Map<String, Object> mapSourceDataOntoRecordDataSet(final Map<String, String> sourceFieldToRecordFieldUuid, final Map<String, Object> sourceData) {

    return sourceData.entrySet().stream()
        .filter(sourceField -> sourceField.getValue() != null)
        .filter(sourceField -> sourceFieldToRecordFieldUuid.containsKey(sourceField.getKey()))
        .collect(Collectors.toMap(sourceField -> sourceFieldToRecordFieldUuid.get(sourceField.getKey()), Map.Entry::getValue));
  }

  @Override
  public SourceBatchConversionResult convertSourceBatchToRecordBatch(Batch sourceBatch, final Map<String, String> sourceFieldNameToRecordFieldUuid, boolean filterNulls) {
    final List<Map<String, Object>> rows = sourceBatch.getRows();
    final List<Map<String, Object>> recordDataDerivedFromSource =
        new ArrayList<>(rows.size());

    // One counts map is shared by every row, so the result reports totals for the whole batch.
    final Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts = new HashMap<>();

    for (final Map<String, Object> row : rows) {
      final Map<String, Object> record = replaceSourceFieldNamesWithRecordFieldUuids(sourceFieldNameToRecordFieldUuid, row, filterNulls);
      // Custom fields are evaluated against the raw source row, not the renamed record. A custom
      // field result overwrites any mapped value under the same UUID.
      final CustomFieldEvaluationResult customFieldEvaluationResult = customFieldEvaluator.evaluateForRow(row);


      customFieldEvaluationResult.getCustomFieldAndResults().forEach(
          customFieldAndResult -> record.put(customFieldAndResult.getCustomField().getUuid(), customFieldAndResult.getResultCore()));

      // Clamping runs after the custom fields are merged, so custom field results are brought
      // within ADS limits too.
      makeValuesAdsLegal(record, invalidValueMetricCounts);
      recordDataDerivedFromSource.add(record);
    }

    // The source batch's total count carries over unchanged.
    final Batch result = new Batch(recordDataDerivedFromSource, sourceBatch.getTotalCount());
    return new SourceBatchConversionResult(result, invalidValueMetricCounts);
  }

  /** Nothing to release: the DataClient is shared and outlives this support. */
  @Override
  public void close() {
  }
}
