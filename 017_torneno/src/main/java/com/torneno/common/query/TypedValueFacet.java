/*
 * A facet, which is a named group of filter options over typed values. It is built through
 * TypedValueFacetBuilder and later has each option marked as applied or not against the query's
 * criteria. Every field is final except options, which setAppliedOptions replaces with rebuilt
 * copies. Whoever holds the facet therefore sees the new applied flags, but the option objects
 * obtained before that call are left unchanged.
 */
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;

import com.torneno.suiteapi.type.TypedValue;

/**
 * A facet whose options filter on typed values.
 */
public class TypedValueFacet implements Facet<TypedValue> {
  private final String name;
  private final boolean visible;
  /**
   * Not final, because setAppliedOptions swaps in a new list.
   */
  private List<FacetOption<TypedValue>> options;
  private final String defaultOption;
  private final boolean exclusiveOptions;
  private final int numOmittedOptions;
  private final int omittedOptionsDataCount;

  /**
   * The builder's options list is kept itself, not copied.
   */
  TypedValueFacet(TypedValueFacetBuilder b) {
    this.name = b.name;
    this.visible = b.visible;
    this.options = b.options;
    this.defaultOption = b.defaultOption;
    this.exclusiveOptions = b.exclusiveOptions;
    this.numOmittedOptions = b.numOmittedOptions;
    this.omittedOptionsDataCount = b.omittedOptionsDataCount;
  }

  /** A visible facet that lists all of its options. */
  public static TypedValueFacet withCompleteOptions(String name, List<FacetOption<TypedValue>> options, boolean exclusiveOptions) {
    // completeOptions sets both omitted counts to 0, and visibility keeps the builder default of
    // true.
    return TypedValueFacetBuilder.builder().name(name).completeOptions().options(options).isExclusiveOptions(exclusiveOptions).build();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public List<FacetOption<TypedValue>> getOptions() {
    return options;
  }

  @Override
  public String getDefaultOption() {
    return defaultOption;
  }

  @Override
  public boolean isExclusiveOptions() {
    return exclusiveOptions;
  }

  @Override
  public int getNumOmittedOptions() {
    return numOmittedOptions;
  }

  @Override
  public int getOmittedOptionsDataCount() {
    return omittedOptionsDataCount;
  }

  @Override
  public void setAppliedOptions(Criteria criteria) {
    // Every option is rebuilt as a TypedValueFacetOption with the same id, name, filters and data
    // count, whatever its original class was.
    List<FacetOption<TypedValue>> marked = new ArrayList<>(options.size());
    for (FacetOption<TypedValue> o : options) {
      // An option counts as applied when Filter.containsFilters finds its filters in the criteria;
      // null criteria leave every option unapplied.
      marked.add(new TypedValueFacetOption(o.getId(), o.getName(), o.getFilters(),
          criteria != null && Filter.containsFilters(criteria, o.getFilters()), o.getDataCount()));
    }
    this.options = marked;
  }

  public static class TypedValueFacetBuilder {
    private String name;
    private boolean visible = true;
    private List<FacetOption<TypedValue>> options = new ArrayList<>();
    private String defaultOption;
    private boolean exclusiveOptions;
    /**
     * -1 stays in place unless completeOptions or the setter assigns a value.
     */
    private int numOmittedOptions = -1;
    private int omittedOptionsDataCount = -1;

    /**
     * Defaults: visible, no options, not exclusive, no default option, and both omitted counts -1.
     */
    public static TypedValueFacetBuilder builder() {
      return new TypedValueFacetBuilder();
    }

    public TypedValueFacetBuilder name(String n) {
      this.name = n;
      return this;
    }

    public TypedValueFacetBuilder visible(boolean v) {
      this.visible = v;
      return this;
    }

    /** No option is left out. */
    public TypedValueFacetBuilder completeOptions() {
      this.numOmittedOptions = 0;
      this.omittedOptionsDataCount = 0;
      return this;
    }

    public TypedValueFacetBuilder options(List<FacetOption<TypedValue>> o) {
      this.options = o;
      return this;
    }

    public TypedValueFacetBuilder defaultOption(String d) {
      this.defaultOption = d;
      return this;
    }

    public TypedValueFacetBuilder isExclusiveOptions(boolean e) {
      this.exclusiveOptions = e;
      return this;
    }

    public TypedValueFacetBuilder numOmittedOptions(int n) {
      this.numOmittedOptions = n;
      return this;
    }

    public TypedValueFacetBuilder omittedOptionsDataCount(int n) {
      this.omittedOptionsDataCount = n;
      return this;
    }

    public TypedValueFacet build() {
      return new TypedValueFacet(this);
    }
  }
}
