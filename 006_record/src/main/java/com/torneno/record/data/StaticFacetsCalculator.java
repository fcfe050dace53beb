package com.torneno.record.data;

import com.torneno.common.query.Facet;
import com.torneno.common.query.FacetOption;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueFacet;
import com.torneno.common.query.TypedValueFacetOption;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Expressions;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds facets from static field configuration. Labels and limits are expressions evaluated in a
 * script context bound to the given service context. Option result counts are never computed.
 */
public class StaticFacetsCalculator implements FacetsCalculator<TypedValue> {
  private final TypeService ts;
  private final AppianScriptContext asc;
  private final Function<String,TypedValue> evalExpr;
  private final Function<String,String> evalExprAndCastToString;
  
  public StaticFacetsCalculator(TypeService ts, ServiceContext sc) {
    this.ts = ts;
    
    // initialize the app script context
    this.asc = new AppianScriptContext();
    // Both evaluation functions below use this one context.
    this.asc.setServiceContext(sc);
    
    // initialize helper functions
    this.evalExpr = Expressions.evalToTv(this.asc);
    this.evalExprAndCastToString = Expressions.evalAndCastToString(this.asc);
  }
  
  @Override
  public List<Facet<TypedValue>> getFacets(RecordTypeWithFacets recordType, Query<TypedValue> currentQuery) {
    List<Facet<TypedValue>> facets = new ArrayList<Facet<TypedValue>>();
    // Facets appear in facet-order comparator order. Non-facet fields are skipped, and a type with
    // no facet fields gives an empty list.
    for(FieldCfg fieldCfg : recordType.getFieldCfgsOrdered(new FieldCfg.FieldFacetOrderComparator())) {
      if(fieldCfg.isFacet()) {
        Facet<TypedValue> facet = this.getFacet(fieldCfg, currentQuery);
        facets.add(facet);
      }
    }
    return facets;
  }
  
  private Facet<TypedValue> getFacet(FieldCfg fieldCfg, Query currentQuery) {
    // get the facets
    List<FacetOption<TypedValue>> facetOpts = Lists.newArrayList();
    // One option per configured option, in configured order.
    for(FacetOptionCfg facetOptCfg : fieldCfg.getFacetOptions()) {
      FacetOption facetOpt = this.getFacetOption(fieldCfg, facetOptCfg, currentQuery);
      facetOpts.add(facetOpt);
    }
    
    // evaluate the name
    String name = this.evalExprAndCastToString(fieldCfg.getFacetLabelExpr());
    
    // create the facet
    return TypedValueFacet.withCompleteOptions(name, facetOpts, fieldCfg.isExclusiveFacet());
  }
  
  private FacetOption<TypedValue> getFacetOption(FieldCfg fieldCfg, FacetOptionCfg facetOptCfg, Query currentQuery) {
    // get the composite id for this facet option
    String thisFacetOptionCid = FacetOptionCfg.FacetOptionCfgCompositeId.from(fieldCfg, facetOptCfg);
    
    // get the name
    String name = this.evalExprAndCastToString(facetOptCfg.getLabelExpr());
    
    // determine filters associated with the facet and whether the current query selects for the facet filters
    List<Filter<TypedValue>> filters = getFilters(fieldCfg, facetOptCfg);
    // An option is marked applied when the current query's criteria already contain its filters.
    boolean isApplied = Filter.containsFilters(currentQuery.getCriteria(), filters);
    
    // the result count is not computed
    int count = -1;

    // return the facet option
    return new TypedValueFacetOption(thisFacetOptionCid, name, filters, isApplied, count);
  }
  
  private List<Filter<TypedValue>> getFilters(FieldCfg fieldCfg, FacetOptionCfg facetOptCfg) {
    // initialize return value
    List<Filter<TypedValue>> filters = new ArrayList<Filter<TypedValue>>();
    
    // get the set of filters for this facet
    String sourceRef = fieldCfg.getSourceRef();
    FacetOptionCfg.FacetOperator facetOp = facetOptCfg.getFacetOperator();
    List<String> values = facetOptCfg.getValues();
    FilterOperator op;
    switch(facetOp) {
    case BETWEEN:
      // get the lower value and, if not null, create the filter
      String lowerExpr = facetOptCfg.getLowerLimitExpr();
      // A null or empty expression, or one that evaluates to a null value, adds no bound. Both
      // bounds are strict: lower 10 and upper 20 give sourceRef > 10 and sourceRef < 20, which
      // excludes 10 and 20. With neither bound set, the option has no filters.
      TypedValue lowerValue = (Strings.isNullOrEmpty(lowerExpr)) ? null : this.evalExpr(lowerExpr);
      if(!DatatypeUtils.isNullValue(ts, lowerValue)) {
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.greaterThan(sourceRef, lowerValue));
      }
      
      // get the upper value and, if not null, create the filter
      String upperExpr = facetOptCfg.getUpperLimitExpr();
      TypedValue upperValue = (Strings.isNullOrEmpty(upperExpr)) ? null : this.evalExpr(upperExpr);
      if(!DatatypeUtils.isNullValue(ts, upperValue)) {
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.lessThan(sourceRef, upperValue));
      }
      
      // return results
      break;
    case IN:
      // determine filter operator
      op = (values.size() > 1) ? FilterOperator.IN : FilterOperator.EQUALS;
      
      // only a single target value is supported
      if(values.size() == 1) {
        // Only a single value gets this far, so op is EQUALS whenever a filter is built.
        String expr = values.get(0);
        // Unlike BETWEEN, a null or empty expression still adds a filter, comparing against a null
        // value.
        TypedValue inValue = (Strings.isNullOrEmpty(expr)) ? null : this.evalExpr(expr);
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(sourceRef, op, inValue));
        
        // return results
        break;
      }
      
      // Reached with zero values as well as with several.
      String errorMsg = "Static facets with multiple target values are not supported. fieldCfg=" + fieldCfg;
      throw new UnsupportedOperationException(errorMsg);
    case NOT_IN:
      // determine filter operator
      op = (values.size() > 1) ? FilterOperator.NOT_IN : FilterOperator.NOT_EQUALS;
      
      // only a single target value is supported
      if(values.size() == 1) {
        // Only a single value gets this far, so op is NOT_EQUALS here. An empty expression still
        // adds a filter against a null value.
        String expr = values.get(0);
        TypedValue notInValue = (Strings.isNullOrEmpty(expr)) ? null : this.evalExpr(expr);
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(sourceRef, op, notInValue));
       // return results
        break;
        
      }
      throw new UnsupportedOperationException("Static facets with multiple target values are not supported. fieldCfg=" + fieldCfg);
    default:
      // Any operator without a case fails here. A null facetOp would already have thrown at the
      // switch.
      throw new IllegalStateException(facetOp.toString());
    }
    
    // return results
    return filters;
  }

  /* convenience function to call a lazy evaluation of expression returning a string */
  private String evalExprAndCastToString(String expression) {
     // Evaluated on every call; nothing is cached.
     return this.evalExprAndCastToString.apply(expression);
  }

  /* convenience function to call a lazy evaluation of expression returning a TypedValue */
  private TypedValue evalExpr(String expression) {
    return this.evalExpr.apply(expression);
  }
}
