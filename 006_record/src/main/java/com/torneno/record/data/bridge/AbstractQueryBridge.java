package com.torneno.record.data.bridge;

import com.torneno.common.query.Aggregation;
import com.torneno.common.query.AggregationColumn;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.Selection;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.process.analytics2.service.ReportResultPageRows;
import com.torneno.process.properties.ProcessEngineProperties;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.process.analytics2.Column;
import com.torneno.suiteapi.process.analytics2.Filter;
import com.torneno.suiteapi.process.analytics2.ReportData;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * We use the {@link ReportData} object as an intermediate bridge between the new
 * {@link Query} object and the existing reports logic used
 * for executing reports. 
 * For internalizing the query request for consumption by the reports architecture
 * and the {@link ReportResultPageRows} returned, the {@link AbstractQueryBridge} 
 * handles the translation between the {@link Query} {@link Criteria} and the 
 * {@link ReportData}'s {@link Filter}s, as well as translates from {@link ReportData}
 * to {@link DataSubset} for both data rows and paging info (starting row, ending row,
 * sort info, etc.)
 *
 */
@NotThreadSafe
public abstract class AbstractQueryBridge<I> {
  protected final TypeService ts;
  protected Type.PropertyDescriptor[] properties;
  /**
   * Keyed by alias. A later column with an alias already present reuses the first column, so that
   * column's field and visibility are ignored.
   */
  private final Map<String, Column> reportDataColumns = new HashMap<>();
  /**
   * Local ids start at 0 and are never reset. Reusing one bridge for several internalize calls
   * keeps adding columns to the same map.
   */
  private int currentColumnLocalId = 0;

  protected AbstractQueryBridge(TypeService ts){
    this.ts = ts;
  }

  public ReportData internalize(Query query, Map<String, Integer> aliases, String[][] aliasDotNotation) throws PrivilegeException, InvalidProcessModelException {
    // Initiate ReportData Object
    ReportData rd = new ReportData();

    // A grouping query must carry an Aggregation projection, and any other query a Selection; a
    // mismatch throws ClassCastException.
    if (query.isGrouping()) {
      Aggregation projection = (Aggregation)query.getProjection();
      List<AggregationColumn> columns = projection.getColumns();
      for (AggregationColumn ac : columns) {
        Column col = getColumn(ac, aliases, aliasDotNotation);
        // On a repeated alias these setters overwrite the shared column, so the last aggregation
        // column wins.
        col.setGroup(ac.isGrouping());
        col.setColumnAggregationFunction(toIntegerAggregationFunction(ac.getFunction()));
      }
    } else {    
      Selection projection = (Selection)query.getProjection();
      List<com.torneno.common.query.Column> columns = projection.getColumns();
      for (com.torneno.common.query.Column c : columns) {
        getColumn(c, aliases, aliasDotNotation);
      }
    }

    // Infer base filters from criteria    
    Criteria c = query.getCriteria();
    if (null != c) {
      // Filter handling can register extra hidden columns, so the columns array is built only
      // after this step.
      Filter[] filters = FilterHandler.criteriaToFilters(this, c);
      rd.setBaseFilters(filters);
    }

    // Infer paging info. If missing, defaults will be offered
    PagingInfo pi = query.getPagingInfo();
    // Local id 0 is the first column registered above.
    rd.setSortColumnLocalId(0); // Default to 0 rather than checking sort info.
    rd.setSortOrder(Constants.SORT_ORDER_ASCENDING);
    // Without paging info, the start index and batch size stay at the ReportData defaults.
    if (null != pi) {
      rd.setStartIndex(pi.getStartIndex());
      rd.setBatchSize(pi.getBatchSize());
      List<SortInfo> sis = pi.getSort();
      if (null != sis && 0 < sis.size()) {
        // Only the first sort is honored
        SortInfo si = sis.get(0);
        if (null != si) {
          // The sort field must equal the alias of a registered column. Otherwise col is null and
          // getLocalId throws.
          Column col = reportDataColumns.get(si.getField());
          rd.setSortColumnLocalId(col.getLocalId());
          rd.setSortOrder(si.isAscending() ? Constants.SORT_ORDER_ASCENDING : Constants.SORT_ORDER_DESCENDING); 
        }
      }

    }

    // Properties of the ReportData object managed by this bridge 
    rd.setReportName(getReportName());
    // Array order follows the HashMap and is unrelated to the local ids.
    rd.setColumns(reportDataColumns.values().toArray(new Column[reportDataColumns.values().size()]));
    rd.setType(getReportType());
    rd.setContext(getReportContext());
    rd.setContextType(getReportContextType());
    return rd;
  }

  /**
   * Translations between user requests expressed in the new {@link Query} API 
   * and {@link ReportData} requested by the pre-existing technologies for executing
   * PMReporting results.
   */
  
  public Type.PropertyDescriptor[] getProperties() {
    // Built once on first use and cached in properties.
    if (null == properties) {
      List<Type.PropertyDescriptor> props = Lists.newArrayList();
      addLocalInstanceProperties(props);
      properties = props.toArray(new Type.PropertyDescriptor[props.size()]);
    }
    return properties;
  }
  
  abstract protected String getReportName();
  abstract protected int getReportType();
  abstract protected LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException;
  abstract protected int getReportContextType();
  abstract protected void addLocalInstanceProperties(List<Type.PropertyDescriptor> props);
  
  /**
   * The Type of the identifiers. Identifiers can be in different formats (String, Long,
   * String[], Long[]). This method will help getting the type dynamically.
   */
  public abstract Type getIdentifiersType();

  
  // Extract paging information only
  public PagingInfo extractPagingInfo(ReportData rd) {
    if (null == rd) {
      return null;
    }
    
    PagingInfo pi;
    Column c = rd.getColumnByLocalId(rd.getSortColumnLocalId());
    // No column carries the sort local id, so the paging info is returned without a sort.
    if (null == c) {
      pi = new PagingInfo(rd.getStartIndex(), rd.getBatchSize());
    }else{
      // Any sort order other than the ascending constant becomes descending.
      SortInfo si = new SortInfo(getColumnIdentifier(c), Constants.SORT_ORDER_ASCENDING.equals(rd.getSortOrder())); 
      pi = new PagingInfo(rd.getStartIndex(), rd.getBatchSize(), si);
    }
    
    return pi;
  }
  
  // Maps the query aggregation function to the reports aggregation code
  private Integer toIntegerAggregationFunction(AggregationFunction af) {
    // A null function gives the column no aggregation code. Functions not listed fall back to the
    // COUNT code.
    if (null == af) {
      return null;
    }
    
    switch (af) {
      case AVG:
        return 23;
      case COUNT:
        return 24;
      case MAX:
        return 26;
      case MIN:
        return 27;
      case SUM:
        return 22;
      default:
        return 24;
    }
  }
  
  private Column getColumn(com.torneno.common.query.Column column , Map<String , Integer> aliases, String[][] aliasDotNotation) {
    String alias = column.getAlias();
    String field = column.getField();
    String expr = ProcessEngineProperties.toLiteralExpression(field);
    // The field is used verbatim as the expression when it has no literal-expression translation.
    if (null == expr) {
      expr = field;
    }
    return getColumnInner(field, alias, expr, column.isVisible());
  }
  
  /**
   * Get a column, but interpret the field represented as a named filter. 
   * 
   * @param field - the field that the filter references
   * @param fop - the {@link FilterOperator} for the filter. This could either be a 
   * {@link FilterOperator#IS_NULL} or {@link FilterOperator#NOT_NULL} to represent
   * IS (NOT) NULL filters on strings. Notice that PMReports does not distinguishes between
   * string null and empty value.
   * @return column, representing the filter of that column
   */ 
  protected Column getFilterColumn(String field, FilterOperator fop){
    String expr = getFilterColumnExpr(field, fop);
    // The expression serves as name and alias, so identical filter expressions share one hidden
    // column.
    return getColumnInner(expr, expr, expr, false);
  }
  
  String getFilterColumnExpr(String field, FilterOperator fop) {
    String expr = ProcessEngineProperties.toLiteralExpression(field);
    if (null == expr) {
      expr = field;
    }
    
    if (FilterOperator.IS_NULL.equals(fop) || FilterOperator.NOT_NULL.equals(fop)) {
      // Both operators build the same test, treating an empty list like null. For example, x
      // becomes "or(isnull(x),count(x)=0)"; the operator decides how the result is used.
      expr = "or(isnull(" + expr + "),count(" + expr + ")=0)";
    }
    
    return expr;
    
  }
  
  private Column getColumnInner(String field, String alias, String expr, boolean visibility){
    Column col = reportDataColumns.get(alias);
    if (null != col) {
      return col;
    }
    // Ids follow the first sighting of each alias: aliases a, b, a, c get 0, 1, 0, 2.
    col = new Column(currentColumnLocalId++, alias , expr, visibility, null);
    reportDataColumns.put(alias, col);
    return col;
  }
  
  /*
   * Translations between PMReport ReportResultPageRows and user-facing requests of query data
   * as DataSubset
   * 
   */
  
  public DataSubset<TypedValue, I> reportResultToDataSubset(TypedValueQueryValidator queryValidator, ReportData rd, ReportResultPageRows rrp) throws InvalidTypeException {
    ReportResultPageRows.Row[] rows = (ReportResultPageRows.Row[]) rrp.getResults();
    Map<String, Type> aggregationCastMap = queryValidator.getAggregationCastMap();

    // Called before any row is mapped, so subclasses can prepare state for addDataToTvRow.
    collectDataForDataSubset(rd, rrp);
    
    
    List<TypedValue> tvDictionaries;
    List<I> identifiers;
    if (null != rows && 0 < rows.length) {
      tvDictionaries = new ArrayList<>(rows.length);
      identifiers = newIdentifiersList(rows.length);
      for (ReportResultPageRows.Row row : rows) {
        Map<String, TypedValue> data = row.getData();
        
        // Map each row
        Map<TypedValue, TypedValue> dictMap = new LinkedHashMap<>(row.getData().size());
        for (Map.Entry<String, TypedValue> e : data.entrySet()) {
          String key = e.getKey();
          
          // Record the identifier value instead of adding it into the per row dictionary map
          if ("id".equals(key)) {
            // The "id" entry goes to the identifiers list, not the dictionary. A row without it
            // leaves identifiers shorter than tvDictionaries.
            addIdentifierToIdentifiersList(identifiers, e.getValue().getValue());
            continue;
          }
                    
          // Data keys that match no column's string id are dropped from the dictionary.
          Column c = rd.getColumnByStringId(key);
          if (null != c) {
            String colName = getColumnIdentifier(c);
            TypedValue value = e.getValue();
            // if there is an aggregation, we need to cast this
            if (null != aggregationCastMap && 0 != aggregationCastMap.size() && null != c.getColumnAggregationFunction() && null != value) {
              Type type = aggregationCastMap.get(colName);
              if (null != type) {
                value = ts.cast(type.getTypeId(), value);
              }
            }
            
            // Keys are STRING typed values of the column identifier, kept in the row's own entry
            // order.
            dictMap.put(new TypedValue(AppianTypeLong.STRING, colName), value);
          }
        }
        
        // Allow the end implementor to leverage the information associated with 
        // this row and add more dictionary entries
        addDataToTvRow(data, dictMap);
        
        // Create the dictionary
        TypedValue tvDict = new TypedValue(AppianTypeLong.DICTIONARY, dictMap);
        tvDictionaries.add(tvDict);        
      }
    }else{
      // Even with no rows, the available item count still comes from rrp.
      tvDictionaries = new ArrayList<>(0);
      identifiers = newIdentifiersList(0);
    }
    PagingInfo pi = extractPagingInfo(rd);
    
    // The available item count is narrowed to int, so counts above Integer.MAX_VALUE wrap.
    return newDataSubset(pi, (int) rrp.getAvailableItems(), tvDictionaries, identifiers);
  }

    /**
     * The list of identifiers can be more than just longs. Here we want to provide a flexible mechanism
     * to create lists with different generic types (using the I generic value).
     */
  protected abstract List<I> newIdentifiersList(int length);

  /**
   * The value of an identifier can be a long, or a String, or long[] or even a String[]. We want to add 
   * these identifiers in a flexible way to the identifiers list defined above.
   */
  protected abstract void addIdentifierToIdentifiersList(List<I> identifiers, Object object);
  protected abstract DataSubset<TypedValue, I> newDataSubset(PagingInfo pagingInfo, int availableItems, List<TypedValue> tvDictionaries, List<I> identifiers);
  
  /**
   * Provide a mechanism to collect data from the executed query for the generation of 
   * the DataSubset. Implementations are designed to leverage state accumulated when translating
   * the query result rows for generation of the result set. 
   * @param rd - the ReportData object used to run the query
   * @param rrp - the ReportResultPageRows representing the result page of the query
   */
  protected void collectDataForDataSubset(ReportData rd, ReportResultPageRows rrp) {}
  
  /**
   * Obtain the identifier for the column. This is the Name of the column to reports
   * but can be the Alias for the Selection and Grouping case
   * @param c the column
   * @return the identifier of the column
   */
  protected String getColumnIdentifier(Column c) {
    return c.getName();
  }
  
  /**
   * A hook to add entries to the dictionary entry for each corresponding result row. This
   * can be used to capture query data not present in the data dictionary.
   * @param data represents the ReportResultPageRows data row {@link Map}
   * @param dictMap represents the per row dictionary Map. Additional entries can be added to expose additional variables to the context of the row
   */
  protected void addDataToTvRow(Map<String, TypedValue> data, Map<TypedValue, TypedValue> dictMap) {}
  
}
