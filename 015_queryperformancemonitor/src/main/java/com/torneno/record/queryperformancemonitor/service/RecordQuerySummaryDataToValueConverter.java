/*
 * Converts a page of summary data and its paging info into one Value.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.paging.PagingInfo;

public interface RecordQuerySummaryDataToValueConverter {
    Value convert(RecordQuerySummaryData data, PagingInfo pagingInfo);
}
