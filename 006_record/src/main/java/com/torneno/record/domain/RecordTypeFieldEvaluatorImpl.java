/*
 * Turns a record type's expression-valued settings into concrete facets and default filters and
 * stores them back on the record type. For expression-backed record types, the facets-list and
 * default-filters expressions are evaluated and converted through JAXB into TypedValueFacet and
 * TypedValueFilter objects. Other record types get facets built from their facet-enabled field
 * configs and keep their stored default filters. All evaluation runs against one script context
 * built in the constructor and bound to the supplied service context. Every facet option gets a
 * composite id built from a facet or field id.
 */
package com.torneno.record.domain;

import com.torneno.common.query.Facet;
import com.torneno.common.query.FacetOption;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueFacet;
import com.torneno.common.query.TypedValueFacetOption;
import com.torneno.common.query.TypedValueFilter;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.Expression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Expressions;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Purpose: Encapsulates the logic needed to evaluate fields of a record type that are expressions (e.g. defaultFilters, facets).
 *
 */
@Deprecated
@VisibleForTesting
public class RecordTypeFieldEvaluatorImpl implements RecordTypeFieldEvaluator<TypedValue> {

  /**
   * Decides whether an expression result is a list type, and drives the JAXB conversion and
   * null-value checks.
   */
  private final TypeService ts;
  /**
   * Single script context shared by every evaluation this instance makes; it carries the service
   * context passed to the constructor.
   */
  private final AppianScriptContext asc;
  private final Function<String, TypedValue> evalExpr;
  private final Function<String, String> evalExprAndCastToString;
  
  @VisibleForTesting
  public RecordTypeFieldEvaluatorImpl(TypeService ts, ServiceContext sc) {
    this.ts = ts;
    this.asc = AppianScriptContextBuilder.init().build();
    this.asc.setServiceContext(sc);
    // Both helper functions are bound to the same context as asc, so direct engine calls and
    // function calls see the same service context.
    this.evalExpr = Expressions.evalToTv(this.asc);
    this.evalExprAndCastToString = Expressions.evalAndCastToString(this.asc);
  }

  /**
   * Facets are assigned to the record type only once, at the end, so any exception leaves the
   * record type's previous facets untouched.
   */
  @Override
  public void evaluateFacets(RecordType recordType) {
    List<Facet<TypedValue>> facets;
    if (RecordType.RecordTypeType.ExpressionBacked.equals(recordType.getType())) {
      try {
        facets = Lists.newArrayList();
        //Build the facets based on facet rules
        List<Facet<TypedValue>> facetsWithoutCompositeIds = evalAndCastToList(recordType.getFacetsListExpr(), TypedValueFacet.class);
        // Ids are 1-based list positions: the third facet returned by the expression gets id 3,
        // which then goes into each of its options' composite ids.
        for (int i = 0; i < facetsWithoutCompositeIds.size(); i++) {
          //Add the composite IDs for uniqueness
          facets.add(facetWithCompositeOptionIds((long) (i + 1), facetsWithoutCompositeIds.get(i)));
        }
      } catch (Exception e) {
        // Script, JAXB conversion and any other failure are rethrown under
        // RECORD_CANNOT_EVALUATE_FACETS, carrying the cause's message.
        throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_EVALUATE_FACETS,  e.getMessage());
      }
    } else {
      //Build the facets based on the stored FieldCfgs
      facets = getFacetsFromFieldCfgs(recordType);
    }
    recordType.setFacets(facets);
  }

  @Override
  public void evaluateDefaultFilters(RecordType recordType) {
    if (RecordType.RecordTypeType.ExpressionBacked.equals(recordType.getType())) {
      try {
        List<Filter<TypedValue>> defaultFilters = evalAndCastToList(recordType.getDefaultFiltersExpr(), TypedValueFilter.class);
        recordType.setPredefinedFilters(defaultFilters);
      } catch (Exception e) {
        throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_EVALUATE_FILTERS,  e.getMessage());
      }
    } else {
      // Non-expression record types reuse whatever getDefaultFilters returns as their predefined
      // filters.
      recordType.setPredefinedFilters(recordType.getDefaultFilters());
    }
  }

  /**
   * Null or empty expressions give an empty list without touching the engine. A list-typed result
   * is converted element by element, and a single value becomes a one-element list, so an
   * expression may return one item or a list. The elements are returned typed as the supertype A.
   */
  private <A, B extends A> List<A> evalAndCastToList(String expr, Class<B> targetClass) throws JaxbConversionException, ScriptException {
    if (Strings.isNullOrEmpty(expr)) {
      return Lists.newArrayList();
    }
    List<A> resultAsList = Lists.newArrayList();
    TypedValue exprResult = evaluateExpression(expr, asc);

    if (ts.getType(exprResult.getInstanceType()).isListType()) {
      List<B> list = JaxbConverter.toList(exprResult, targetClass, ts);
      resultAsList.addAll(list);
    } else {
      B object = JaxbConverter.toObject(exprResult, targetClass, ts);
      resultAsList.add(object);
    }
    return resultAsList;
  }

  /**
   * Static, so it is shared by all instances and obtained once, when the class is initialised.
   */
  private static AppianScriptEngine appianScriptEngine =
    Expression.getAppianScriptEngineFactory().getScriptEngine();

  /**
   * Returns null for a null or empty expression; otherwise it runs the engine in the given context
   * and converts the portable Value into a TypedValue.
   */
  private TypedValue evaluateExpression(String expression, AppianScriptContext asc) throws ScriptException {
    if (Strings.isNullOrEmpty(expression)) {
      return null;
    }

    Value<?> value = appianScriptEngine.eval(expression, asc);
    return API.valueToTypedValue(value);
  }

  /** Builds facets from FieldCfgs */
  private List<Facet<TypedValue>> getFacetsFromFieldCfgs(RecordType recordType) {
    List<Facet<TypedValue>> facets = new ArrayList<>();
    // Field configs are visited in the order given by FieldFacetOrderComparator, so the facet list
    // follows that order.
    for (FieldCfg fieldCfg : recordType.getFieldCfgsOrdered(new FieldCfg.FieldFacetOrderComparator())) {
      addFacet(facets, fieldCfg);
    }
    return facets;
  }

  /**
   * Fields not marked as facets add nothing. Closed custom-bucket fields always add one static
   * facet, while expression fields add zero or one. Any other facet type throws
   * IllegalArgumentException.
   */
  private void addFacet(List<Facet<TypedValue>> facets, FieldCfg fieldCfg) {
    if (fieldCfg.isFacet()) {
      switch(fieldCfg.getFacetType()) {
        case CUSTOM_BUCKETS_CLOSED:
          facets.add(getStaticFacet(fieldCfg));
          break;
        case EXPRESSION:
          Optional<Facet<TypedValue>> optionalFacet = getExpressionFacet(fieldCfg);
          if (optionalFacet.isPresent()) {
            facets.add(optionalFacet.get());
          }
          break;
        default:
          throw new IllegalArgumentException("Unsupported facet type.");
      }
    }
  }

  /**
   * The facet name, the default option and each option label are all evaluated as expressions, and
   * null option configs are skipped.
   */
  private Facet<TypedValue> getStaticFacet(FieldCfg fieldCfg) {
    List<FacetOption<TypedValue>> facetOpts = Lists.newArrayList();
    String defaultAppliedOption = evalExprAndCastToString(fieldCfg.getDefaultOptionExpr());
    String facetName = evalExprAndCastToString(fieldCfg.getFacetLabelExpr());
    boolean checkDefault = !Strings.isNullOrEmpty(defaultAppliedOption);
    boolean foundApplied = false;
    for (FacetOptionCfg facetOptCfg : fieldCfg.getFacetOptions()) {
      if (null == facetOptCfg) {
        continue;
      }
      String name = evalExprAndCastToString(facetOptCfg.getLabelExpr());
      // Only the first option whose label equals the evaluated default is marked applied. For
      // example, with labels Open, Closed, Open and default Open, only the first Open is applied,
      // and an empty default marks none.
      boolean isApplied = (checkDefault && !foundApplied) && name.equals(defaultAppliedOption);

      FacetOption facetOpt = getFacetOption(fieldCfg, facetOptCfg, name, isApplied);
      facetOpts.add(facetOpt);

      foundApplied |= isApplied;
    }

    // Built with completeOptions, and with exclusivity taken directly from the field config.
    boolean isVisible = evalVisibilityExpr(fieldCfg.getVisibilityExpr());
    TypedValueFacet tvFacet = TypedValueFacet.TypedValueFacetBuilder.builder()
      .name(facetName)
      .visible(isVisible)
      .completeOptions()
      .options(facetOpts)
      .isExclusiveOptions(fieldCfg.isExclusiveFacet())
      .build();

    return tvFacet;
  }

  /**
   * An expression result with more than one facet throws RECORD_ONLY_ONE_FACET_PER_EXPRESSION.
   * With exactly one facet, it is returned with option ids built from the field config id.
   * Evaluation and conversion errors are wrapped under RECORD_CANNOT_EVALUATE_FACET with the cause
   * attached.
   */
  private Optional<Facet<TypedValue>> getExpressionFacet(FieldCfg fieldCfg) {
    List<Facet<TypedValue>> expressionableFacets;
    try {
      expressionableFacets = evalAndCastToList(fieldCfg.getFacetExpr(), TypedValueFacet.class);
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.RECORD_CANNOT_EVALUATE_FACET);
    }
    if (expressionableFacets.size() > 1) {
      throw new AppianRuntimeException(ErrorCode.RECORD_ONLY_ONE_FACET_PER_EXPRESSION);
    }
    // If no facets are returned by the facet expression, no facet is added for this field
    if(!expressionableFacets.isEmpty()) {
      return Optional.of(facetWithCompositeOptionIds(fieldCfg.getId(), expressionableFacets.get(0)));
    }
    return Optional.empty();
  }

  /**
   * Rebuilds the facet so that each option gets a composite id from fieldCfgId and the option,
   * keeping its name, filters and data count. Applied flags are recomputed from the facet's
   * default option with the same first-match rule used for static facets, replacing any flags the
   * source options had.
   */
  private static Facet<TypedValue> facetWithCompositeOptionIds(Long fieldCfgId, Facet<TypedValue> facet) {
    List<FacetOption<TypedValue>> compositeFacetOptions = Lists.newArrayListWithExpectedSize(facet.getOptions().size());
    String defaultAppliedOption = facet.getDefaultOption();
    boolean checkDefault = !Strings.isNullOrEmpty(defaultAppliedOption);
    boolean foundApplied = false;
    for (FacetOption<TypedValue> facetOption : facet.getOptions()) {
      String compositeId = FacetOptionCfg.FacetOptionCfgCompositeId.from(fieldCfgId, facetOption);
      String name = facetOption.getName();
      boolean isApplied = (checkDefault && !foundApplied) && name.equals(defaultAppliedOption);
      FacetOption<TypedValue> compositeFacetOption = new TypedValueFacetOption(compositeId, facetOption.getName(), facetOption.getFilters(), isApplied, facetOption.getDataCount());
      compositeFacetOptions.add(compositeFacetOption);
      foundApplied |= isApplied;
    }

    return TypedValueFacet.TypedValueFacetBuilder.builder()
      .name(facet.getName())
      .visible(facet.isVisible())
      .defaultOption(defaultAppliedOption)
      .options(compositeFacetOptions)
      .numOmittedOptions(facet.getNumOmittedOptions())
      .omittedOptionsDataCount(facet.getOmittedOptionsDataCount())
      .isExclusiveOptions(facet.isExclusiveOptions())
      .build();
  }

  /**
   * Options built here always carry a data count of -1, a composite id from the field and option
   * configs, and filters derived from the option's operator.
   */
  private FacetOption<TypedValue> getFacetOption(FieldCfg fieldCfg, FacetOptionCfg facetOptCfg, String name, boolean isApplied) {
    String thisFacetOptionCid = FacetOptionCfg.FacetOptionCfgCompositeId.from(fieldCfg, facetOptCfg);

    List<Filter<TypedValue>> filters = getFilters(fieldCfg, facetOptCfg);

    return new TypedValueFacetOption(thisFacetOptionCid, name, filters, isApplied, -1);
  }

  /**
   * Each returned filter targets the field's sourceRef; the option's operator picks how the filter
   * values are built.
   */
  private List<Filter<TypedValue>> getFilters(FieldCfg fieldCfg, FacetOptionCfg facetOptCfg) {
    List<Filter<TypedValue>> filters = new ArrayList<>();
    String sourceRef = fieldCfg.getSourceRef();
    FacetOptionCfg.FacetOperator facetOp = facetOptCfg.getFacetOperator();
    List<String> values = facetOptCfg.getValues();
    switch(facetOp) {
      // Each bound is an expression; an empty expression or a null result drops that bound. So an
      // option with neither bound yields an empty list, and one with only a lower limit yields a
      // single greaterThan filter.
      case BETWEEN:
        String lowerExpr = facetOptCfg.getLowerLimitExpr();
        TypedValue lowerValue = Strings.isNullOrEmpty(lowerExpr)? null : evalExpr(lowerExpr);
        if (!DatatypeUtils.isNullValue(ts, lowerValue)) {
          filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.greaterThan(sourceRef, lowerValue));
        }

        String upperExpr = facetOptCfg.getUpperLimitExpr();
        TypedValue upperValue = Strings.isNullOrEmpty(upperExpr) ? null : evalExpr(upperExpr);
        if (!DatatypeUtils.isNullValue(ts, upperValue)) {
          filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.lessThan(sourceRef, upperValue));
        }

        return filters;

      // Exactly one value is accepted and is matched with EQUALS, while zero or several values
      // throw UnsupportedOperationException. An empty value expression gives a null filter value.
      case IN:
        FilterOperator op = values.size() > 1 ? FilterOperator.IN: FilterOperator.EQUALS;
        if (values.size() == 1) {
          //TODO: note, this seems to assume that the IN multi value expr returns a single expr
          String expr = values.get(0);
          TypedValue inValue = Strings.isNullOrEmpty(expr)? null : evalExpr(expr);
          filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(sourceRef, op, inValue));
          return filters;
        } else {
          String errorMsg = "Static facets with multiple target values are not supported. fieldCfg=" + fieldCfg;
          throw new UnsupportedOperationException(errorMsg);
        }

      // Mirrors IN: one value is matched with NOT_EQUALS, and zero or several values throw.
      case NOT_IN:
        op = values.size() > 1 ? FilterOperator.NOT_IN : FilterOperator.NOT_EQUALS;
        if (values.size() == 1) {
          String expr = values.get(0);
          TypedValue notInValue = Strings.isNullOrEmpty(expr) ? null : evalExpr(expr);
          filters.add(TypedValueQuery.TypedValueBuilder.FilterOpLiteral.filter(sourceRef, op, notInValue));
          return filters;
        } else {
          String errorMsg = "Static facets with multiple target values are not supported. fieldCfg=" + fieldCfg;
          throw new UnsupportedOperationException(errorMsg);
        }

      // Any other operator is rejected, with the operator's name as the message.
      default:
        throw new IllegalStateException(facetOp.toString());
    }
  }

  /**
   * A Boolean result is visible when its stored long equals 1. A string result is visible only
   * when it is empty, any other non-null result is hidden, and a null result is visible.
   */
  private boolean evalVisibilityExpr(String expression) {
    TypedValue visibleTv = evalExpr(expression);

    if (visibleTv != null) {
      if (visibleTv.getInstanceType().equals(AppianTypeLong.BOOLEAN) && visibleTv.getValue() != null) {
        return (Long)visibleTv.getValue() == 1L;
      }
      return visibleTv.getInstanceType().equals(AppianTypeLong.STRING) && "".equals(visibleTv.getValue());
    }

    //default value if the expression yields nothing
    return true;
  }

  /**
   * Thin wrappers that apply the functions built in the constructor to a single expression.
   */
  private String evalExprAndCastToString(String expression) {
    return evalExprAndCastToString.apply(expression);
  }
  private TypedValue evalExpr(String expression) {
    return evalExpr.apply(expression);
  }
}
