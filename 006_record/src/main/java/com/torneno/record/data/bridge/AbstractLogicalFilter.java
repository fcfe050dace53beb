/*
 * Filter node that combines child filters with a logical operator, for use as report filter
 * conditions. Subclasses fix the operator: the AND variant reports filter type 11, and the OR
 * variant inherits type 12. Conditions start as the constructor's varargs array and are replaced
 * with the result of Dml.join when appended.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.dml.Dml;
import com.torneno.common.query.LogicalOperator;
import com.torneno.suiteapi.common.DeepCloneable;
import com.torneno.suiteapi.process.analytics2.BaseFilter;
import com.torneno.suiteapi.process.analytics2.Filter;

public abstract class AbstractLogicalFilter extends BaseFilter implements DeepCloneable {
  /**
   * Holds the varargs array exactly as passed, and getConditions returns this same reference, so a
   * caller editing either array changes the filter.
   */
  private Filter[] conditions;
  /**
   * getFilterType returns this value, 12, except for LogicalAndFilter, which returns its own TYPE
   * of 11.
   */
  public static final int TYPE = 12;
  
  /**
   * Without an apply flag, the filter is created with apply set to true.
   */
  public AbstractLogicalFilter(Filter... filters) {
    this(true, filters);
  }
  
  public AbstractLogicalFilter(boolean apply, Filter... filters) {
    super.setApply(apply);
    conditions = filters;
  }

  /**
   * Stores the joined array as the new conditions and returns it.
   */
  public Filter[] appendCondition(Filter filter) {
    conditions = Dml.join(conditions, filter);
    return conditions;
  }
  
  public Filter[] appendConditions(Filter... filters) {
    conditions = Dml.join(conditions, filters);
    return conditions;
  }
  
  @Override
  public int getFilterType() {
    return TYPE;
  }
  
  public abstract LogicalOperator getOperator();
  
  public Filter[] getConditions() {
    return conditions;
  }
  
  /**
   * Filter representing a Logical AND between two or more criteria. 
   */
  public static class LogicalAndFilter extends AbstractLogicalFilter {
    private static final long serialVersionUID = 1L;
    public static final int TYPE = 11;
    
    public LogicalAndFilter(Filter... filters) {
      super(filters);
    }
    
    public LogicalAndFilter(boolean apply, Filter... filters) {
      super(apply, filters);
    }

    @Override
    public LogicalOperator getOperator() {
      return LogicalOperator.AND;
    }

    /**
     * Overrides the parent so that AND reports 11 rather than 12.
     */
    @Override
    public int getFilterType() {
      return TYPE;
    }
  }
  
  /**
   * Filter representing a Logical OR between two or more criteria. 
   */
  public static class LogicalOrFilter extends AbstractLogicalFilter {
    private static final long serialVersionUID = 1L;
    public static final int TYPE = 12;
    
    public LogicalOrFilter(Filter... filters) {
      super(filters);
    }
    
    public LogicalOrFilter(boolean apply, Filter... filters) {
      super(apply, filters);
    }

    @Override
    public LogicalOperator getOperator() {
      return LogicalOperator.OR;
    }
  }
}
