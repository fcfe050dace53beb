/*
 * Turns raw record rows from a record data source into list views, single list items and titles.
 * It does so by evaluating the record type's list-view template or title expression against each
 * row through the expression cast. Feed-style reads fetch rows by query, then build a list view
 * holding per-row items, collapsed errors and facets marked with the applied criteria. Grid name
 * search narrows the rows to the title's columns and returns titles paired with identifiers.
 * Failures while assembling list views and grid titles are rethrown as a runtime error naming the
 * record type.
 */
package com.torneno.record.data;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.getOnlyElement;
import static com.google.common.collect.Lists.newArrayList;

import com.torneno.common.i18n.LocalizationContextProvider;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Facet;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.exceptions.AppianError;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.expression.ExpressionCast;
import com.torneno.process.expression.ExpressionCastResult;
import com.torneno.record.data.RecordDataSource.RecordDataAccessor;
import com.torneno.record.domain.RecordLayoutConfig;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.system.ListView;
import com.torneno.type.system.ListViewItem;
import com.torneno.type.system.TypedValueListView;
import com.torneno.type.system.TypedValueListViewDataSubset;
import com.torneno.type.util.TypedValues;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ListViewDataSourceImpl<T> extends AbstractListViewDataSource<T> {

  /**
   * Evaluates an expression against a list of rows and reports per-row results and exceptions;
   * every read path here goes through it.
   */
  private final ExpressionCast<T> exprCast;
  /**
   * Supplies the locale used to localize the collapsed evaluation errors in getListView.
   */
  private final LocalizationContextProvider lcp;

  public ListViewDataSourceImpl(
      RecordDataSource<T, TypedValue> recordDataSource,
      ExpressionCast<T> exprCast,
      LocalizationContextProvider lcp
  ) {
    super(recordDataSource);
    this.exprCast = checkNotNull(exprCast);
    this.lcp = checkNotNull(lcp);
  }

  @Override
  protected ListView<TypedValue, TypedValue> getDataInnerForFeedStyle(
      RecordTypeWithFacets recordType,
      Query<TypedValue> query
  ) {

    // The caller's query goes to the accessor unchanged, so its paging and criteria decide which
    // rows come back.
    DataSubset<T, TypedValue> tvds =
        getRecordDataSource().getDataAccessor(recordType).getRecordsData(query);

    return getListView(recordType, query, tvds);
  }

  @Override
  public ListViewItem getDataForRecord(RecordTypeWithDefaultFilters recordType, TypedValue id) throws ObjectNotFoundException {
    // The template expression is given to the accessor with the id, and then that same expression
    // is evaluated on the single returned row.
    String lvExpr = recordType.getListViewTemplateExpr();
    T recordData = getRecordDataSource().getDataAccessor(recordType).getRecordDataForId(id, lvExpr);
    ExpressionCastResult<ListViewItem> items = exprCast.castSafe(newArrayList(recordData),
        ListViewItem.class, lvExpr);
    // Exactly one row is cast, so the first result is taken as the item.
    return items.getResults().iterator().next();
  }

  @Override
  public DataSubset<TypedValue, TypedValue> searchGridStyleRecordsByName(
      RecordTypeWithFacets recordType,
      String searchStrQuery,
      Query<TypedValue> query) {

    RecordDataAccessor<T,TypedValue> dataAccessor =
        getRecordDataSource().getDataAccessor(recordType);
    // Search columns are derived from the title expression, so a name search looks only at the
    // fields that expression uses.
    Set<String> recordNameSearchFields = getSearchColumns(recordType.getTitleExpr());
      
    Criteria searchCriteria = dataAccessor.prepareSearchCriteria(recordNameSearchFields,
        searchStrQuery);
    
    // When the accessor yields no criteria, no query runs, and an empty subset with a total of 0
    // and the caller's paging is returned.
    if(null == searchCriteria) {
      return (DataSubset)new TypedValueDataSubset(query.getPagingInfo(), 0, Lists.newArrayList(), Lists.newArrayList());
    }
    
    Query<TypedValue> gridTitlesQueryByName = buildSearchQuery(query,recordNameSearchFields, searchCriteria);
    DataSubset<T,TypedValue> recordsData = dataAccessor.getRecordsData(gridTitlesQueryByName);
    
    return getMatchingGridRecordTitles(recordType,query,recordsData);
  }

  private Query<TypedValue> buildSearchQuery(Query<TypedValue> query,
      Set<String> recordNameSearchFields,
      Criteria searchCriteria) {
    // The search criteria are and-ed onto the caller's query first. A second builder pass then
    // limits the selection to the search columns, for example to just name and code when those two
    // are the columns.
    Query<TypedValue> gridTitlesQuery = TypedValueQuery.builder(query).and(searchCriteria).build();

    String[] searchColumns = recordNameSearchFields.toArray(new String[recordNameSearchFields.size()]);
    return TypedValueQuery.builder(gridTitlesQuery).select(searchColumns).build();
  }
  
  private DataSubset<TypedValue, TypedValue> getMatchingGridRecordTitles(
      RecordTypeWithFacets recordType, Query query, DataSubset<T, TypedValue> recordsData) {
    try {
      String expr = recordType.getTitleExpr();
      List<T> data = recordsData.getData();
      // Each row's title expression becomes one string in row order, so the titles line up index
      // by index with getIdentifiers.
      ExpressionCastResult<String> castResult = exprCast.castSafe(data, String.class, expr);
      List<String> titles = Lists.newArrayList(castResult.getResults());
      List<TypedValue> idTvs = recordsData.getIdentifiers();
      PagingInfo pagingInfo = query.getPagingInfo();
      int totalCount = recordsData.getTotalCount();
      
      List<TypedValue> titlesTv = titles.stream().map(recordTitle -> TypedValues.tvString(recordTitle))
          .collect(Collectors.toList());
      
      // Paging echoes the caller's query, while the total count is taken from the fetched subset.
      return (DataSubset)new TypedValueDataSubset(pagingInfo, totalCount, titlesTv, idTvs);    
      
    } catch (Exception e) {
      // Any failure in this block, including a title that fails to cast, becomes
      // RECORD_CANNOT_RETRIEVE_DATA with the record type's name.
      throw new AppianRuntimeException(
          e,
          ErrorCode.RECORD_CANNOT_RETRIEVE_DATA,
          recordType.getName());
    }
  }

  @Override
  public String getTitleForRecord(RecordTypeWithFacets recordType, TypedValue id) throws ObjectNotFoundException {
    String titleExpr = recordType.getTitleExpr();

    T recordData = getRecordDataSource().getDataAccessor(recordType).getRecordDataForId(id, titleExpr);

    ExpressionCastResult<String> titles = exprCast.castSafe(newArrayList(recordData),
        String.class, titleExpr);

    return titles.getResults().iterator().next();
  }

  @Override
  public Map<Object, String> getRecordTitles(RecordTypeWithFacets recordType, TypedValue ids) {
    // Feed layouts take the title from the template's list item; every other layout evaluates the
    // title expression as a plain string.
    boolean isFeedLayout = RecordLayoutConfig.FEED.equals(recordType.getLayoutType());
    String expr = isFeedLayout ? recordType.getListViewTemplateExpr() : recordType.getTitleExpr();
    DataSubset<T, TypedValue> recordData = getRecordDataSource().getDataAccessor(recordType)
        .getRecordDataForIds(ids, newArrayList(expr));

    List<T> recordsData = recordData.getData();
    List<TypedValue> identifiers = recordData.getIdentifiers();

    Map<Object, String> titles = Maps.newHashMap();
     // With no expression, every returned identifier maps to an empty title, and duplicate
     // identifiers collapse into one key.
     if (Strings.isNullOrEmpty(expr)) {
      identifiers.forEach(identifier -> {
        String previousTitle = titles.put(identifier.getValue(), "");
      });
    } else {
      // Rows and identifiers are paired by index. A row whose evaluation threw is left out of the
      // map instead of getting a value, so callers must cope with ids that are absent.
      for (int i = 0; i < recordsData.size(); i++) {
        T data = recordsData.get(i);
        Optional<String> title = isFeedLayout ? getRecordTitleForFeedLayoutRecord(data, expr)
            : getRecordTitleForGridLayoutRecord(data, expr);
        if (title.isPresent()) {
          TypedValue identifier = identifiers.get(i);
          titles.put(identifier.getValue(), title.get());
        }
      }
    }
    return titles;
  }

  private Optional<String> getRecordTitleForFeedLayoutRecord(T data, String expr) {
    // Evaluates the template on a one-row list. getOnlyElement demands exactly one exception slot
    // and one result, and the item's title is returned only when that slot is null.
    ExpressionCastResult<ListViewItem> evalTitleExpr = exprCast.castSafe(newArrayList(data),
        ListViewItem.class, expr);
    // evalTitleExpr.getExceptions() returns a list containing as many elements as the number of
    // records fetched - records that encounter no exceptions have null for their corresponding
    // list element
    if (getOnlyElement(evalTitleExpr.getExceptions()) == null) {
      return Optional.of(getOnlyElement(evalTitleExpr.getResults()).getTitle());
    }
    return Optional.empty();
  }

  private Optional<String> getRecordTitleForGridLayoutRecord(T data, String expr) {
    // Follows the same one-row pattern as the feed variant, but returns the title expression's
    // string result directly.
    ExpressionCastResult<String> evalTitleExpr = exprCast.castSafe(newArrayList(data),
        String.class, expr);
    if (getOnlyElement(evalTitleExpr.getExceptions()) == null) {
      return Optional.of(getOnlyElement(evalTitleExpr.getResults()));
    }
    return Optional.empty();
  }

  /**
   * Casts every row to a ListViewItem with the template, keeps the per-row results next to errors
   * collapsed in the current locale, and wraps them with the identifiers, paging and total.
   */
  @VisibleForTesting
  ListView<TypedValue, TypedValue> getListView(
      RecordTypeWithFacets recordType,
      Query query,
      DataSubset<T, TypedValue> tvds) {

    try {
      String expr = recordType.getListViewTemplateExpr();
      List<T> data = tvds.getData();

      ExpressionCastResult<ListViewItem> castResult = exprCast.castSafe(data,
              ListViewItem.class, expr);
      List<ListViewItem> listViews = Lists.newArrayList(castResult.getResults());
      List<AppianError> errors = castResult.getErrorsCollapsed(lcp.get().getLocale());

      List<TypedValue> idTvs = tvds.getIdentifiers();
      PagingInfo pagingInfo = query.getPagingInfo();
      int totalCount = tvds.getTotalCount();

      TypedValueListViewDataSubset subset =
              new TypedValueListViewDataSubset(pagingInfo, totalCount, listViews, idTvs, errors);
      List<Facet<TypedValue>> facets = recordType.getFacets();
      Criteria criteria = query.getCriteria();
      // Facets may be null. When present, each facet is told which options the query's criteria
      // apply before it is returned with the subset.
      if (null != facets) {
        for (Facet<TypedValue> facet : facets) {
          facet.setAppliedOptions(criteria);
        }
      }

      return new TypedValueListView(subset, facets);
    } catch (Exception e) {
      // Any failure while building the view, including a null expression result, is reported as
      // RECORD_CANNOT_RETRIEVE_DATA for this record type.
      throw new AppianRuntimeException(
          e,
          ErrorCode.RECORD_CANNOT_RETRIEVE_DATA,
          recordType.getName());
    }
  }
}
