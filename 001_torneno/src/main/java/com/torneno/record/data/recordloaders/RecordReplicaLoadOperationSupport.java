package com.torneno.record.data.recordloaders;

import com.torneno.record.data.query.Batch;
import com.torneno.record.data.recordloaders.ads.BatchWriteResult;
import com.torneno.record.metrics.RecordAdsInvalidValueMetricCategory;
import com.torneno.record.sources.ReadOnlyRecordSource;

import java.util.List;
import java.util.Map;

/**
 * Interface defining a collection of operations required for writing to the replica.
 *
 * In general, {@link RecordReplicaLoadOperationSupport} would contain methods specifically designed to retrieve data for
 * performing write operations. See {@link ReplicaTransaction} for a collection of methods for actually write the data.
 */
public interface RecordReplicaLoadOperationSupport extends AutoCloseable {
    /**
     * Helper for performing a bulk write operation.
     * @param sourceRows data to write
     * @param recordTypeUuid UUID of the Record type that you're writing for
     */
    BatchWriteResult writeRecords(final List<Map<String, Object>> sourceRows, final String recordTypeUuid);

    /**
     * Provides functionality for mapping all the source fields to the corresponding Record field UUID.
     *
     * @param recordSource the record source containing the fields that need to be mapped
     * @return {@link Map} containing data source field name as key and the Record field UUID as value
     */
    Map<String, String> makeSourceFieldToRecordFieldUuidMapping(final ReadOnlyRecordSource recordSource);

    /**
     * Creates a mapping of a single row from the source all of whose values are converted or sanitized to a form that can
     * be mapped to attribute fields within record.
     *
     * @param sourceFieldToRecordFieldUuidMapping the mapping from the source field name to the Record field UUID
     * @param sourceRow source row whose column names need to be mapped to the record field names with values converted if required
     * @return the {@link Map} containing the one to one mapping for the values of a source row which can be consumed by an appropriate write method.
     */
    Map<String, Object> mapSourceDataOntoRecordDataSet(final Map<String, String> sourceFieldToRecordFieldUuidMapping, final Map<String, Object> sourceRow);

    /**
     * Converts a single data row to be in the normal Record format.
     * @param row source row to be transformed
     * @param recordIdAttrAdsUuid UUID for the ID attribute to set a value for (the value will come from the row)
     */
    Map<String, Object> createMutationForSingleRow(final Map<String, Object> row, final String recordIdAttrAdsUuid);

    /**
     * Checks to see if an attribute exists or not.
     *
     * @param uuid the UUID for an attribute
     * @return whether or not that attribute exists
     */
    boolean attributeExists(final String uuid);

    /**
     * Convert a source batch into a Record format.
     *
     * @param inputBatch the batch comprising the data
     * @param sourceFieldToRecordFieldUuidMapping the mapping of source column names to attribute UUIDs
     * @param errorIfNoPrimaryKey whether rows with no primary key are treated as an error
     *
     * @return resulting batch after transforming the {@link Batch} object to match Record format, along with invalid value metric counts
     */
    RecordReplicaLoadOperationSupport.SourceBatchConversionResult convertSourceBatchToRecordBatch(
        final Batch inputBatch,
        final Map<String, String> sourceFieldToRecordFieldUuidMapping,
        final boolean errorIfNoPrimaryKey);

    /**
     * Pairs a converted Batch with per-category counts of invalid values found during conversion,
     * so callers can write the rows and report metrics from one pass.
     */
    class SourceBatchConversionResult {
        private final Batch result;
        /**
         * Stored as given, not copied, so later changes by the builder of the map show through the
         * getter.
         */
        private final Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts;

        /**
         * Neither argument is checked; a null batch or counts map comes back unchanged from the
         * getters.
         */
        public SourceBatchConversionResult(Batch result, Map<RecordAdsInvalidValueMetricCategory, Integer> invalidValueMetricCounts) {
            this.result = result;
            this.invalidValueMetricCounts = invalidValueMetricCounts;
        }

        public Batch getResult() {
            return result;
        }

        /**
         * Counts are whatever the converter supplied; nothing here sums, validates or fills
         * missing categories.
         */
        public Map<RecordAdsInvalidValueMetricCategory, Integer> getInvalidValueMetricCounts() {
            return invalidValueMetricCounts;
        }
    }
}
