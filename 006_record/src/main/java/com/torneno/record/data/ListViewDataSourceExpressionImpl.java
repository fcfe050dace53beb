/*
 * Lets expression-backed records be searched by name in feed style by adding a search operation to
 * the caller's query and sending it through the shared list-view path. Batch title lookup is
 * refused with an exception.
 */
package com.torneno.record.data;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.SearchOp.searchQuery;

import com.torneno.common.i18n.LocalizationContextProvider;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.process.expression.ExpressionCast;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.system.ListView;

import java.util.Map;

public class ListViewDataSourceExpressionImpl<T> extends ListViewDataSourceImpl<T> {

  public ListViewDataSourceExpressionImpl(
      RecordDataSource<T, TypedValue> recordDataSource,
      ExpressionCast<T> exprCast,
      LocalizationContextProvider lcp
  ) {
    super(recordDataSource, exprCast, lcp);
  }

  @Override
  public ListView<TypedValue, TypedValue> searchFeedStyleRecordsByName(
      RecordTypeWithFacets recordType,
      String searchStrQuery,
      Query<TypedValue> query) {
    // The search term is and-ed onto the existing query, so the caller's paging and filters stay
    // in force alongside it.
    Query<TypedValue> searchQuery = TypedValueQuery.builder(query)
        .and(searchQuery(searchStrQuery))
        .build();

    return getDataForListViewExpression(recordType, searchQuery);
  }

  @Override
  public Map<Object, String> getRecordTitles(RecordTypeWithFacets recordType, TypedValue ids) {
    throw new UnsupportedOperationException("Retrieving titles for expression backed records is " +
        "unsupported.");
  }
}
