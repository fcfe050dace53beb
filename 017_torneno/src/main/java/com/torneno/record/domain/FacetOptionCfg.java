/*
 * Maps one facet option to JPA: a name, a label expression, an operator and either two limit
 * expressions (for between) or an ordered list of value expressions (for in and not in), with
 * values in their own collection table. The nested enum turns operator text into an operator, and
 * the composite id helper builds string ids that put the owning field config id before the option
 * id so options of different facets on one record type do not collide. Both helpers are static and
 * hold no state.
 */
package com.torneno.record.domain;

import com.torneno.common.query.FacetOption;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * One option of a facet: a label and the condition (between two limits, or in / not in a list of
 * values) that records must meet to fall under it. Limits and values are expressions.
 */
@Entity
@Table(name = "record_type_facet_option")
public class FacetOptionCfg {

  /** How an option's values are compared with the facet's field. */
  public enum FacetOperator {
    /**
     * Each constant carries the lower case text used for it; the constant name itself is what the
     * operator column stores.
     */
    BETWEEN("between"), IN("in"), NOT_IN("not in");

    private final String symbol;

    FacetOperator(String symbol) {
      this.symbol = symbol;
    }

    public String getSymbol() {
      return symbol;
    }

    /** The operator with the given symbol (or name), ignoring case. */
    public static FacetOperator get(String symbol) {
      // Accepts either the symbol or the constant name, case-insensitively: "Not In" matches
      // NOT_IN's symbol and "not_in" matches its name; a null argument matches nothing, since
      // equalsIgnoreCase returns false for null.
      for (FacetOperator op : values()) {
        if (op.symbol.equalsIgnoreCase(symbol) || op.name().equalsIgnoreCase(symbol)) {
          return op;
        }
      }
      // Any text matching neither form for every constant, including null, fails here rather than
      // returning a default.
      throw new IllegalArgumentException("Unknown facet operator: " + symbol);
    }
  }

  /** The id of an option that is unique across the facets of a record type: "fieldCfgId_optionId". */
  public static final class FacetOptionCfgCompositeId {
    /**
     * Private constructor: the class only offers static id builders.
     */
    private FacetOptionCfgCompositeId() {}

    /**
     * Joins the field config id and option id with an underscore, e.g. field 12 and option 3 give
     * "12_3"; ids not yet assigned appear as "null".
     */
    public static String from(FieldCfg fieldCfg, FacetOptionCfg option) {
      return fieldCfg.getId() + "_" + option.getId();
    }

    /**
     * Builds the same format from a query-side option, so ids made from stored configs and from
     * query options compare equal.
     */
    public static String from(Long fieldCfgId, FacetOption<?> option) {
      return fieldCfgId + "_" + option.getId();
    }
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;
  @Column(name = "name")
  private String name;
  @Column(name = "label_expr", columnDefinition = "text")
  private String labelExpr;
  /**
   * Stored by constant name in a 16-character column; new options default to IN until set
   * otherwise.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "operator", length = 16)
  private FacetOperator facetOperator = FacetOperator.IN;
  /**
   * Used with the upper limit for BETWEEN options; both are expressions, not literal values.
   */
  @Column(name = "lower_limit_expr", columnDefinition = "text")
  private String lowerLimitExpr;
  @Column(name = "upper_limit_expr", columnDefinition = "text")
  private String upperLimitExpr;
  @ElementCollection(fetch = FetchType.EAGER) // the values belong to the option and always load with it
  @CollectionTable(name = "record_type_facet_option_val", joinColumns = @JoinColumn(name = "facet_option_id"))
  @OrderColumn(name = "idx")
  @Column(name = "value_expr", columnDefinition = "text")
  private List<String> values = new ArrayList<>();

  public FacetOptionCfg() {
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLabelExpr() {
    return labelExpr;
  }

  public void setLabelExpr(String labelExpr) {
    this.labelExpr = labelExpr;
  }

  public FacetOperator getFacetOperator() {
    return facetOperator;
  }

  public void setFacetOperator(FacetOperator facetOperator) {
    this.facetOperator = facetOperator;
  }

  public String getLowerLimitExpr() {
    return lowerLimitExpr;
  }

  public void setLowerLimitExpr(String lowerLimitExpr) {
    this.lowerLimitExpr = lowerLimitExpr;
  }

  public String getUpperLimitExpr() {
    return upperLimitExpr;
  }

  public void setUpperLimitExpr(String upperLimitExpr) {
    this.upperLimitExpr = upperLimitExpr;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }
}
