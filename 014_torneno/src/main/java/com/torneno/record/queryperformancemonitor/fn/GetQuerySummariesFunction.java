/*
 * Expression function that returns one page of query summaries. eval turns the first argument into
 * a suite API PagingInfo and passes it, with an optional filter map, to
 * RecordQueryMonitoringReadService. It converts the result using the same paging info. The
 * converted value is wrapped in a map under the single key "data".
 */
package com.torneno.record.queryperformancemonitor.fn;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.queryperformancemonitor.service.RecordQueryMonitoringReadService;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryData;
import com.torneno.record.queryperformancemonitor.service.RecordQuerySummaryDataToValueConverter;
import com.torneno.record.service.ReadOnlyRecordTypeDefinitionService;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.util.stream.Collectors;

/**
 * Returns a map holding the query summary data for the given paging info and optional filters
 */
public class GetQuerySummariesFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "getQuerySummaries");
  private static final long serialVersionUID = 1L;
  /**
   * Single key of the returned map; its position matches the one-element value array built in
   * eval.
   */
  private static final String[] KEYS = { "data" };
  private static final String[] KEYWORDS = new String[] { "pagingInfo", "filters" };

  private final transient RecordQueryMonitoringReadService summaryService;
  private final transient RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter;
  protected final transient ReadOnlyRecordTypeDefinitionService recordTypeDefinitionService;

  public GetQuerySummariesFunction(
      RecordQueryMonitoringReadService summaryService,
      RecordQuerySummaryDataToValueConverter recordQuerySummaryDataToValueConverter,
      ReadOnlyRecordTypeDefinitionService recordTypeDefinitionService) {
    this.summaryService = summaryService;
    this.recordQuerySummaryDataToValueConverter = recordQuerySummaryDataToValueConverter;
    this.recordTypeDefinitionService = recordTypeDefinitionService;

    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Accepts one or two arguments, so the filters argument may be omitted.
    check(value, 1, 2);
    PagingInfo pagingInfo = getPagingInfo(value[0]);

    RecordQuerySummaryData result;
    // Filters are used only when a second argument is present, non-null and of map type. Any other
    // second value, such as a list, is treated as no filters rather than an error.
    if (value.length >= 2 && !value[1].isNull() && value[1].getType().equals(Type.MAP)) {
      result = summaryService.getQuerySummaries((ImmutableDictionary) value[1].getValue(), pagingInfo);
    } else {
      result = summaryService.getQuerySummaries(ImmutableDictionary.empty(), pagingInfo);
    }

    Value dataSubsetValue = recordQuerySummaryDataToValueConverter.convert(result, pagingInfo);
    // The caller always gets a map, even when the summary data is empty.
    return Type.MAP.valueOf(new ImmutableDictionary(KEYS, new Value[] { dataSubsetValue }));
  }

  /**
   * Reads the CDT paging value and copies the start index and batch size into the suite API type.
   * It also copies each sort entry's field and direction, keeping their order. An empty sort list
   * yields an empty list. Protected so subclasses can change how paging is read.
   */
  protected PagingInfo getPagingInfo(Value value) {
    com.torneno.type.cdt.value.PagingInfo valuePagingInfo = new com.torneno.type.cdt.value.PagingInfo(value);
    return new PagingInfo(
        valuePagingInfo.getStartIndex(),
        valuePagingInfo.getBatchSize(),
        valuePagingInfo.getSort().stream()
            .map(sortInfo -> new com.torneno.suiteapi.common.paging.SortInfo(sortInfo.getField(), sortInfo.isAscending()))
            .collect(Collectors.toList()));
  }
}
