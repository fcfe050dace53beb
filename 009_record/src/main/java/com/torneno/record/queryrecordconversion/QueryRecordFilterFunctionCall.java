/*
 * Turns a filter call into a query filter through AdsFilterService. The call uses a comparison
 * symbol or one of the listed FilterOperator symbols. It builds the query functions of the first
 * two parameters and passes them along with the mapping function's name. The first parameter, when
 * it is a field reference, also supplies the query info.
 */
package com.torneno.record.queryrecordconversion;

import com.appian.data.client.api.query.Property;
import com.torneno.common.query.FilterOperator;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.query.service.AdsFilterService;
import com.cognitect.transit.Keyword;

import java.util.List;
import java.util.Set;

/**
 * This class is responsible for using expression tree methods to convert an expression tree function call in a filter
 * into an ADS node.
 *
 * {@link QueryRecordFunctionCall}
 */
public class QueryRecordFilterFunctionCall extends QueryRecordFunctionCall {

  /**
   * handles() matches the mapping keyword's name against these symbols; the plain comparisons are
   * written out as literals.
   */
  public final static Set<String> SUPPORTED_MAPPING_FUNCTIONS = ImmutableSet.ofArray(new String[] {
      "=", "<>", "<", "<=", ">", ">=",
      FilterOperator.STARTS_WITH.getSymbol(), FilterOperator.NOT_STARTS_WITH.getSymbol(),
      FilterOperator.INCLUDES.getSymbol(), FilterOperator.NOT_INCLUDES.getSymbol(),
      FilterOperator.ENDS_WITH.getSymbol(), FilterOperator.NOT_ENDS_WITH.getSymbol(),
      FilterOperator.BETWEEN.getSymbol(),
      FilterOperator.IS_NULL.getSymbol(), FilterOperator.NOT_NULL.getSymbol(),
      FilterOperator.IN.getSymbol(), FilterOperator.NOT_IN.getSymbol()});

  public QueryRecordFilterFunctionCall(
      QueryRecordConversionServices queryRecordConversionServices,
      QueryRecordExprTreeConversionParams queryRecordExprTreeConversionParams) {
    super(queryRecordConversionServices, queryRecordExprTreeConversionParams);
  }

  @Override
  public Object buildQueryFunction(AdsFilterService adsFilterService) {
    List<QueryRecordExprTree> params = getParameters();
    final Keyword mappingFunction = getMappingFunction();
    // Stays empty when the first parameter is not a field reference, for example a nested function
    // call.
    String queryInfo = "";
    SupportsReadOnlyReplicatedRecordType baseRecordTypeDefinition = getBaseRecordTypeDefinition();
    // Query info is taken from the field reference's data, so that node's setData must already
    // have run.
    if (params.get(0) instanceof QueryRecordFieldReference) {
      QueryRecordFieldReference queryRecordFieldReference = (QueryRecordFieldReference) params.get(0);
      queryInfo = queryRecordFieldReference.getRecordField().getRecordFieldData().getQueryInfo();
    }
    // The first parameter's built function is cast to Property, so the cast throws
    // ClassCastException if that node builds anything else; the second parameter is built as is.
    return adsFilterService.generateQueryFilter(
        queryInfo,
        baseRecordTypeDefinition,
        queryRecordExprTreeConversionParams.getRecordTypeResolver(),
        false,
        mappingFunction.getName(),
        (Property) params.get(0).buildQueryFunction(adsFilterService),
        params.get(1).buildQueryFunction(adsFilterService));
  }

  @Override
  public boolean handles(Object value, Keyword mappingFunction) {
    // Only the mapping function name decides; the value is not inspected.
    return SUPPORTED_MAPPING_FUNCTIONS.contains(mappingFunction.getName());
  }
}
