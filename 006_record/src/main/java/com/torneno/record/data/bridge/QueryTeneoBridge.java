/*
 * Turns query criteria into a flat list of AppliedFilter objects that are resolved against one
 * entity datatype. getFilters walks the criteria tree and collects its leaf filters.
 * internalizeCriteria then resolves each filter's field path through the TypeService and pairs the
 * result with the filter's operator and value. Both fields are fixed at construction and are only
 * read.
 */
package com.torneno.record.data.bridge;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.external.AppliedFilter;
import com.torneno.type.external.FieldRef;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class QueryTeneoBridge {

  private final Datatype entityAppianType;
  private final TypeService ts;

  public QueryTeneoBridge(Datatype entityAppianType, TypeService ts) {
    this.entityAppianType = entityAppianType;
    this.ts = ts;
  }


  /**
   * Flattens recursively, so nested ANDs such as AND(a, AND(b, c)) give [a, b, c] in source order.
   * Criteria that are neither a TypedValueFilter nor a LogicalExpression add nothing to the list.
   */
  private static List<Filter<TypedValue>> getFilters(Criteria criteria) {
    // Handle the case where a criteria is just a simple single filter
    List<Filter<TypedValue>> filters = Lists.newArrayList();;
    if (criteria instanceof TypedValueFilter){
      filters.add((TypedValueFilter)criteria);
    }
    // Handle the case where the filter is a composite of an and condition
    else if (criteria instanceof LogicalExpression<?>){
      LogicalExpression<TypedValue> logicalExpr = (LogicalExpression<TypedValue>)criteria;
      // Only AND can be flattened without losing meaning, so OR and any other operator stop the
      // whole conversion here.
      if (logicalExpr.getOperator() != LogicalOperator.AND) {
        throw new UnsupportedOperationException("The Query Entity API doesn't support this type of condition: " + criteria.getClass().getName() + ": " + criteria);
      }
      for(Criteria c : logicalExpr.getConditions()) {
        filters.addAll(getFilters(c));
      }
    }
    return filters;
  }

  public List<AppliedFilter> internalizeCriteria(Criteria criteria) throws InvalidTypeException {
    // No criteria means no filtering, so the result is an empty list and no lookups are done.
    if (criteria == null) {
      return Collections.emptyList();
    }

    final Long entityDatatypeId = entityAppianType.getId();
    List<Filter<TypedValue>> l = getFilters(criteria);
    int nFilters = l.size();
    List<AppliedFilter> filters = Lists.newArrayListWithExpectedSize(nFilters);
    for (int i=0; i<nFilters; i++) {
      Filter<TypedValue> f = l.get(i);
      List<FieldRef> fieldRefs;
      try{
        // The field path is resolved relative to the entity datatype id, which can yield several
        // FieldRefs for a nested path. The checked AppianException is rethrown unchecked so the
        // method signature only declares InvalidTypeException.
        fieldRefs = DatatypeUtils.getFieldRefs(entityDatatypeId, f.getField(), ts);
      }
      catch(AppianException e){
        throw new AppianRuntimeException(e);
      }
      com.torneno.common.query.FilterOperator op = f.getOperator();
      TypedValue rhs = f.getValue();
      // The output keeps the order of the flattened filters, one AppliedFilter per leaf.
      AppliedFilter af = new AppliedFilter(fieldRefs.toArray(new FieldRef[0]), op, rhs);
      filters.add(af);
    }

    return filters;
  }
}
