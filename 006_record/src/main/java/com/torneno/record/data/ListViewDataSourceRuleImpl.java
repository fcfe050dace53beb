/*
 * Serves list views for rule-backed record types by evaluating the record type's source rule,
 * which must be free-form. The query and the record type are bound to the rule's parameters by
 * name, and the rule's result is converted back into a list view. Single-record lookup reuses the
 * same evaluation with an equality filter on the record id. Grid search and batch title lookup
 * throw. Type ids are looked up once and cached in static fields that every instance shares.
 */
package com.torneno.record.data;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.SearchOp.searchQuery;
import static com.google.common.base.Preconditions.checkNotNull;

import com.torneno.common.query.Filter;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;
import com.torneno.type.system.TypedValueListView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ListViewDataSourceRuleImpl extends AbstractListViewDataSource<TypedValue> {
  private final TypeService typeService;
  private final ServiceContext sc;

  /**
   * This is the parameter name that receives the query; the only other bound name is recordType,
   * and any other parameter is skipped.
   */
  public final static String QUERY_SOURCE_DATA_EXPR_BINDING_NAME = "query";

  /**
   * Filled lazily by the getters below and never reset, so the first lookup's result serves every
   * later instance and call.
   */
  private static Long recordTypeId;
  private static Long queryTypeId;
  private static Long listViewTypeId;

  public ListViewDataSourceRuleImpl(RecordDataSource<TypedValue,TypedValue> recordDataSource
          , TypeService typeService
          , ServiceContext sc) {
    super(recordDataSource);
    this.typeService = checkNotNull(typeService);
    this.sc = checkNotNull(sc);
  }

  @Override
  public DataSubset<TypedValue, TypedValue> searchGridStyleRecordsByName(
      RecordTypeWithFacets recordType,
      String searchStrQuery,
      Query<TypedValue> query) {
    throw new UnsupportedOperationException(
        "searchGridStyleRecordsByName is not supported for " + recordType.getType() + " backed records");
  }

  @Override
  ListView<TypedValue, TypedValue> getDataInnerForFeedStyle(
            RecordTypeWithFacets recordType,
            Query<TypedValue> query) {
    return evalTypeSourceListViewExpr(recordType, query);
  }

  @Override
  public ListView<TypedValue, TypedValue> searchFeedStyleRecordsByName(
      RecordTypeWithFacets recordType,
      String searchStrQuery,
      Query<TypedValue> query) {
    // A null or empty search string returns the empty list view without evaluating the rule.
    if (null == searchStrQuery || searchStrQuery.isEmpty()) {
      return TypedValueListView.EMPTY;
    } else {
      Query<TypedValue> searchQuery = TypedValueQuery.builder(query)
          .and(searchQuery(searchStrQuery))
          .build();
      return getDataForListViewExpression(recordType, searchQuery);
    }
  }

  @Override
  public Map<Object, String> getRecordTitles(RecordTypeWithFacets recordType, TypedValue ids) {
    throw new UnsupportedOperationException("Retrieving titles for Rule backed records is " +
        "unsupported.");
  }

  @Override
  public ListViewItem getDataForRecord(RecordTypeWithDefaultFilters recordType, TypedValue id) throws ObjectNotFoundException {
    // Filters on the record id field being equal to id, with no paging or other criteria from a
    // caller.
    Filter<TypedValue> eq = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(RecordType.RECORD_ID.toString(), id);
    Query<TypedValue> q = TypedValueQuery.builder().and(eq).build();
    ListView<TypedValue, TypedValue> lv = evalTypeSourceListViewExpr(recordType, q);

    // Something went wrong
    if (null == lv || null == lv.getDataSubset() || null == lv.getDataSubset().getData() || 1 != lv.getDataSubset().getData().size()) {
      // Null is returned instead of an exception when the rule yields no list view or no data, or
      // anything other than exactly one item, for example two rows matching the id.
      return null;
    }

    return lv.getDataSubset().getData().iterator().next();
  }

  @VisibleForTesting
  ListView<TypedValue, TypedValue> evalTypeSourceListViewExpr(RecordTypeSummary recordType,
                                                              Query query) {
    try {
      // The source UUID is cast to String; a failed cast falls to the generic catch below.
      String uuid = (String) recordType.getSource().getUuid();
      Rule rule = RuleRepository.getRuleByUUID(uuid);
      // Only free-form rules are accepted; any other rule type raises
      // SourceDataExpressionInvalidType.
      if (rule.getType() != RuleType.FREEFORM) {
        throw invalidExpression(recordType);
      }
      List<TypedValue> params = Lists.newArrayList();
      // Arguments follow the rule's declared parameter order and are bound by name. Unknown names
      // are skipped, so a rule with no query parameter simply never sees the query.
      for (String name : rule.getParameterName()) {
        TypedValue typedValue ;
        switch (name) {
          case QUERY_SOURCE_DATA_EXPR_BINDING_NAME :
            typedValue = JaxbConverter.toTypedValue(query, getQueryTypeId(typeService), typeService, Query.class);
            break;
          case "recordType" :
            typedValue = JaxbConverter.toTypedValue(recordType, getRecordTypeId(typeService), typeService, RecordType.class);
            break;
          default:
            continue;
        }
        NamedTypedValue ntv = new NamedTypedValue(typedValue, name);
        params.add(ntv);
      }
      TypedValue typedResult = rule.eval(EvalPath.init(), null, params.toArray(new TypedValue[params.size()]), sc, null, null, null);
      // The result must be an instance of the list view type before it is converted; anything else
      // is reported as an invalid expression.
      if (!getListViewTypeId(typeService).equals(typedResult.getInstanceType())) {
        throw invalidExpression(recordType);
      }
      return JaxbConverter.toObject(typedResult, TypedValueListView.class, typeService);
    } catch (SourceDataExpressionInvalidType e) {
      throw e;
    } catch (Exception e) {
      // Every other failure, including conversion errors, is wrapped with
      // RECORD_CANNOT_RETRIEVE_DATA and the record type's name.
      throw new AppianRuntimeException(
              e,
              ErrorCode.RECORD_CANNOT_RETRIEVE_DATA,
              recordType.getName());
    }
  }

  /**
   * Resolves the id by qualified name on the first call and caches it; the query and list view
   * getters follow the same pattern.
   */
  private static Long getRecordTypeId(TypeService typeService) {
    if (recordTypeId == null) {
      recordTypeId = typeService.getTypeByQualifiedName(RecordType.QNAME).getId();
    }
    return recordTypeId;
  }

  private static Long getQueryTypeId(TypeService typeService) {
    if (queryTypeId == null) {
      queryTypeId = typeService.getTypeByQualifiedName(Query.QNAME).getId();
    }
    return queryTypeId;
  }

  private static Long getListViewTypeId(TypeService typeService) {
    if (listViewTypeId == null) {
      listViewTypeId = typeService.getTypeByQualifiedName(ListView.QNAME).getId();
    }
    return listViewTypeId;
  }

  private SourceDataExpressionInvalidType invalidExpression(RecordTypeSummary rt) {
    return new SourceDataExpressionInvalidType(rt.getName(), rt.getId());
  }
}
