// Stand-in for the host process report engine's report definition: what to report on (type and
// context objects), its columns and filters, its sort and the page to return.
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;

/**
 * Stand-in for the host process report engine's report definition: what to report on (type and
 * context objects), its columns and filters, its sort and the page to return. The page starts at
 * index 0 and holds every row (-1) unless set.
 */
public class ReportData implements Serializable {
  private static final long serialVersionUID = 1L;
  private String reportName;
  private int type;
  private int contextType;
  private LocalObject[] context = new LocalObject[0];
  private Column[] columns = new Column[0];
  private Filter[] baseFilters = new Filter[0];
  private int sortColumnLocalId;
  private Integer sortOrder = Constants.SORT_ORDER_ASCENDING;
  private int startIndex;
  private int batchSize = -1;

  public String getReportName() {
    return reportName;
  }

  public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getContextType() {
    return contextType;
  }

  public void setContextType(int contextType) {
    this.contextType = contextType;
  }

  public LocalObject[] getContext() {
    return context;
  }

  public void setContext(LocalObject[] context) {
    this.context = context;
  }

  public Column[] getColumns() {
    return columns;
  }

  public void setColumns(Column[] columns) {
    this.columns = columns;
  }

  public Filter[] getBaseFilters() {
    return baseFilters;
  }

  public void setBaseFilters(Filter[] baseFilters) {
    this.baseFilters = baseFilters;
  }

  public int getSortColumnLocalId() {
    return sortColumnLocalId;
  }

  public void setSortColumnLocalId(int sortColumnLocalId) {
    this.sortColumnLocalId = sortColumnLocalId;
  }

  public Integer getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(Integer sortOrder) {
    this.sortOrder = sortOrder;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  /** The column with the local id, or null. */
  public Column getColumnByLocalId(int localId) {
    for (Column c : columns) {
      if (c.getLocalId() == localId) {
        return c;
      }
    }
    return null;
  }

  /** The column whose values rows carry under the key, or null. */
  public Column getColumnByStringId(String stringId) {
    for (Column c : columns) {
      if (c.getStringId().equals(stringId)) {
        return c;
      }
    }
    return null;
  }
}
