/*
 * Packs one page of query summaries into a DataSubset value. The rows are first turned into DTOs;
 * each DTO becomes a data entry, and its query UUID becomes an identifier at the same index. The
 * paging request's start index, batch size and sort are copied next to the total count taken from
 * the summary data. The assembled record is then wrapped as a value of the DataSubset type.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.core.API;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentRecord;
import com.torneno.record.queryperformancemonitor.entities.ReadOnlyRecordQuerySummary;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.cdt.RecordQuerySummaryDto;

import java.util.ArrayList;
import java.util.List;

public class RecordQuerySummaryDataToValueConverterImpl implements RecordQuerySummaryDataToValueConverter {
    private RecordQuerySummaryToDtoConverter toDtoConverter;

    public RecordQuerySummaryDataToValueConverterImpl(RecordQuerySummaryToDtoConverter toDtoConverter) {
        this.toDtoConverter = toDtoConverter;
    }

    @Override
    public Value convert(RecordQuerySummaryData summaryData, PagingInfo pagingInfo) {
        List<ReadOnlyRecordQuerySummary> data = summaryData.getData();

        // Both lists are sized to the page and filled in one loop, so data[i] and identifiers[i]
        // always describe the same summary.
        List<Variant> objects = new ArrayList<>(data.size());
        List<Variant> identifiers = new ArrayList<>(data.size());
        List<RecordQuerySummaryDto> dtos = toDtoConverter.convert(data);
        for (RecordQuerySummaryDto dto : dtos) {
            objects.add(new Variant(API.typedValueToValue(dto.toTypedValue())));
            identifiers.add(new Variant(Type.STRING.valueOf(dto.getQueryUuid())));
        }

        // Each sort record holds the field name and the ascending flag as 1 or 0
        com.torneno.core.data.Record[] sortInfoArray = pagingInfo.getSort().stream().map(sortInfo -> {
            Object[] fields = {sortInfo.getField(), sortInfo.isAscending() ? 1 : 0};
            // Sort entries keep the order of the request. For example, a descending sort on field
            // f becomes the record (f, 0).
            return new com.torneno.core.data.Record(Type.getType(SortInfo.QNAME), fields);
        }).toArray(com.torneno.core.data.Record[]::new);

        // totalCount comes from getTotalSize on the summary data, not from data.size(). The value
        // the service stored there can exceed the number of rows on this page.
        com.torneno.core.data.Record dataSubsetRecord = FluentRecord.create(Type.getType(DataSubset.QNAME))
                .put("startIndex", pagingInfo.getStartIndex())
                .put("batchSize", pagingInfo.getBatchSize())
                .put("sort", sortInfoArray)
                .put("totalCount", summaryData.getTotalSize())
                .put("data", objects.toArray())
                .put("identifiers", identifiers.toArray())
                .toRecord();

        // The record built above is typed as DataSubset, and this line converts it into a Value of
        // that same type.
        return Type.getType(DataSubset.QNAME).valueOf(dataSubsetRecord);
    }
}
