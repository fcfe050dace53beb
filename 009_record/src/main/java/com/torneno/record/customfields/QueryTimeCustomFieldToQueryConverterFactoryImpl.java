/*
 * Picks a QueryTimeCustomFieldToQueryConverter by the field's calculation type. Only QUERY_TIME
 * fields get a CustomFieldExpressionTreeToQueryConverter, built new on each call from the shared
 * context provider and CDT converter plus the caller's adsFilterService.
 */
package com.torneno.record.customfields;

import com.torneno.record.query.service.AdsFilterService;
import com.torneno.record.queryrecordconversion.QueryCDTToQueryRecordExprTreeConverter;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.spring.ServiceContextProvider;

public class QueryTimeCustomFieldToQueryConverterFactoryImpl implements QueryTimeCustomFieldToQueryConverterFactory {

  private final ServiceContextProvider serviceContextProvider;
  private final QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter;

  public QueryTimeCustomFieldToQueryConverterFactoryImpl(
      ServiceContextProvider serviceContextProvider,
      QueryCDTToQueryRecordExprTreeConverter queryCDTToQueryRecordExprTreeConverter) {
    this.serviceContextProvider = serviceContextProvider;
    this.queryCDTToQueryRecordExprTreeConverter = queryCDTToQueryRecordExprTreeConverter;
  }

  @Override
  public QueryTimeCustomFieldToQueryConverter get(ReadOnlyRecordSourceField recordField, AdsFilterService adsFilterService) {
    switch (recordField.getFieldCalculationType()) {
      case QUERY_TIME: {
        return new CustomFieldExpressionTreeToQueryConverter(serviceContextProvider, queryCDTToQueryRecordExprTreeConverter, adsFilterService);
      }
      // Every other calculation type fails at once with a plain RuntimeException naming the field,
      // so callers must check the type before asking. A null calculation type would instead throw
      // NullPointerException at the switch itself.
      default:
        throw new RuntimeException("Cannot get QueryTimeCustomFieldToQueryConverter for non-query-time record field: " + recordField.getFieldName());
    }
  }
}
