/*
 * Form bean shared by the default-filter actions. It holds the record type id, the filter's fields
 * and a hash code that identifies one filter in the record type's list. loadFromFilter fills the
 * form from an existing filter, and getFilterByHashCode finds that filter again when the form
 * comes back, as DeleteDefaultFilter does.
 */
package com.torneno.record.admin;

import com.torneno.common.query.Filter;
import com.torneno.common.struts.BaseActionForm;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class DefaultFilterForm extends BaseActionForm 
{
	private static final long serialVersionUID = 1L;
	private long recordTypeId;
  /**
   * Filters are identified by their hashCode rather than by a stored id; the int hash is widened
   * to long here.
   */
  private long filterHashCode;
  private String field;
  private String operator;
  private String valueExpression;
  
  public void loadFromFilter(Filter filter)
  {
    // The hash captured here is what DeleteDefaultFilter later compares against, so the filter
    // must still give the same hash when the form is posted back.
    this.filterHashCode = filter.hashCode();
    this.field = filter.getField();
    this.operator = filter.getOperator().getSymbol();
    // safeRetrieveExpression undoes the safeStoreExpression applied when the filter was created,
    // so the form shows the expression in editable form.
    this.valueExpression = RecordTypeForm.safeRetrieveExpression(filter.getValueExpression());
  }
  
  /**
   * Scans in list order and returns the first filter whose hash matches, so when two filters share
   * a hash the earlier one wins. Returns null when nothing matches or the list is empty.
   */
  @SuppressWarnings("rawtypes")
  static Filter getFilterByHashCode(List<Filter<TypedValue>> filters, long hashCode)
  {
    for (Filter filter : filters) {
      if (filter.hashCode() == hashCode)
      {
        return filter;
      }
    }
    return null;
  }

  public long getRecordTypeId() {
    return recordTypeId;
  }

  public void setRecordTypeId(long recordTypeId) {
    this.recordTypeId = recordTypeId;
  }

  public long getFilterHashCode() {
    return filterHashCode;
  }

  public void setFilterHashCode(long filterHashCode) {
    this.filterHashCode = filterHashCode;
  }

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  public String getValueExpression() {
    return valueExpression;
  }

  public void setValueExpression(String valueExpression) {
    this.valueExpression = valueExpression;
  }
  
}
