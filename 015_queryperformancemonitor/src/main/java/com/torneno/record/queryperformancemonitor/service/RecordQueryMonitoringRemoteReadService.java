/*
 * Remote-facing reads of query summaries that take untyped Value filters and paging, returning
 * either a dictionary Value or a DataSubset Value; the latter may throw a checked exception.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.paging.DataSubset;

public interface RecordQueryMonitoringRemoteReadService {

    Value<ImmutableDictionary> getQuerySummaryMap(Long query, Value filters, Value pagingInfo);

    Value<DataSubset> getQuerySummaryDataSubset(Long query, Value filters, Value pagingInfo) throws AppianException;
}
