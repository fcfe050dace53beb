/*
 * Wraps a fetched record value with an optional wait time in nanoseconds; the one-argument
 * constructor leaves that time null.
 */
package com.torneno.record.service;

import com.torneno.core.expr.portable.PortableTypedValue;

public class RecordDataWithMetrics<T extends PortableTypedValue> {
    /**
     * Shared instance with null data and null wait time, raw-typed so it can stand in for any T.
     */
    public static final RecordDataWithMetrics EMPTY_RECORD_DATA_WITH_METRICS = new RecordDataWithMetrics(null);
    private T recordData;
    private Long adsWaitTimeNs;

    public RecordDataWithMetrics(T recordData) {
        this.recordData = recordData;
    }

    public RecordDataWithMetrics(T recordData, Long adsWaitTimeNs) {
        this.recordData = recordData;
        this.adsWaitTimeNs = adsWaitTimeNs;
    }

    public T getRecordData() {
        return recordData;
    }

    public Long getAdsWaitTimeNs() {
        return adsWaitTimeNs;
    }
}
