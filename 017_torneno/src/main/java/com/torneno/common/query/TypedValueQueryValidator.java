/*
 * Validates typed-value criteria in two steps. First it rejects any criteria type that the
 * provider does not allow. Then it sends logical expressions, filters and null on to the inherited
 * record validation, and returns every other allowed type unchanged.
 */
package com.torneno.common.query;

import com.torneno.core.Type.PropertyDescriptor;
import com.torneno.record.data.RecordQueryValidator;
import com.torneno.services.ServiceContext;

/**
 * Validates a typed-value query against the properties of the type it queries, resolving aliases
 * and filter values; the criteria types that a query may hold come from a
 * {@link TypedValueCriteriaValidatorProvider}.
 */
public class TypedValueQueryValidator extends RecordQueryValidator {
  private final TypedValueCriteriaValidatorProvider criteriaValidatorProvider;

  public TypedValueQueryValidator(ServiceContext sc, PropertyDescriptor[] properties) {
    // Uses a new default provider when none is supplied.
    this(sc, properties, new TypedValueCriteriaValidatorProvider());
  }

  public TypedValueQueryValidator(ServiceContext sc, PropertyDescriptor[] properties,
      TypedValueCriteriaValidatorProvider criteriaValidatorProvider) {
    super(sc, properties);
    this.criteriaValidatorProvider = criteriaValidatorProvider;
  }

  /**
   * Criteria of a type that the provider does not list are rejected; a valid type other than a
   * logical expression or a filter, such as a {@link Search}, is kept as it is.
   */
  @Override
  protected Criteria validateCriteriaInner(Criteria criteria) {
    // The type check comes first, so an unlisted type fails with IllegalArgumentException before
    // any property validation.
    if (criteria != null && !criteriaValidatorProvider.isValidCriteriaType(criteria)) {
      throw new IllegalArgumentException("Invalid criteria type: " + criteria.getClass().getName() + ", criteria=" + criteria);
    }
    // Null also goes to the superclass, which decides what empty criteria means.
    if (criteria == null || criteria instanceof LogicalExpression || criteria instanceof Filter) {
      return super.validateCriteriaInner(criteria);
    }
    // The returned criteria is the very same object, with no alias or value resolution applied.
    return criteria;
  }
}
