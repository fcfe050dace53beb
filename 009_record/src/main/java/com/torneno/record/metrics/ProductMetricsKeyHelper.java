package com.torneno.record.metrics;

import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;

/**
 * Provides common constants and helpers for building product metric keys.
 */
final class ProductMetricsKeyHelper {
    /**
     * Holds only static members and is never instantiated.
     */
    private ProductMetricsKeyHelper() {
    }

    static final String DATABASE_PRODUCT_METRIC = "database";
    static final String SALESFORCE_PRODUCT_METRIC = "salesforce";
    static final String EXPRESSION_PRODUCT_METRIC = "expression";
    /**
     * Transformation sources are reported under "records", not under "expression".
     */
    static final String TRANSFORMATION_PRODUCT_METRIC = "records";
    static final String DURATION_PRODUCT_METRIC = "duration";
    static final String ROW_COUNT_PRODUCT_METRIC = "rowCount";
    static final String ADDITIONAL_EVENT_FIELDS_WRITTEN_PRODUCT_METRIC = "additionalEventFieldsWritten";
    static final String RECORD_TYPE_COUNT_PRODUCT_METRIC = "recordTypeCount";
    static final String DELETE_ROW_COUNT_PRODUCT_METRIC = "deleted";
    static final String UPDATE_ROW_COUNT_PRODUCT_METRIC = "updated";
    static final String DEADLOCK_COUNT_PRODUCT_METRIC = "deadlockCount";
    static final String MULTIPLE_BASE_RECORD_TYPES_PRODUCT_METRIC = "multipleBaseRecordTypes";

    /**
     * Gets the string representing the product metric text for product metric key based on the record source type and sub-type.
     * Based on the values, it determines if it is database or salesforce type, or if it is a transformation type,
     * in which case, it returns the proper metric value for a transformation source.
     *
     * @param recordSourceType a record source type
     * @param recordSourceSubType a record source sub-type
     * @return the product metric text to be used in product metric key
     */
    static String sourceTypeProductMetricText(
            RecordSourceType recordSourceType,
            RecordSourceSubType recordSourceSubType
    ) {
        String productMetric;

        // A null source type makes this switch throw NullPointerException.
        switch (recordSourceType) {
            case RDBMS_TABLE:
                productMetric = DATABASE_PRODUCT_METRIC;
                break;
            case CONNECTED_SYSTEM:
                // Every connected-system source is reported as salesforce here.
                productMetric = SALESFORCE_PRODUCT_METRIC;
                break;
            case EXPRESSION:
                // The sub-type is compared from the constant side, so a null sub-type yields
                // "expression".
                productMetric = RecordSourceSubType.TRANSFORMATION.equals(recordSourceSubType) ? TRANSFORMATION_PRODUCT_METRIC : EXPRESSION_PRODUCT_METRIC;
                break;
            default:
                // A source type without a case throws here instead of producing a key.
                throw new IncompatibleClassChangeError();
        }

        return productMetric;
    }
}
