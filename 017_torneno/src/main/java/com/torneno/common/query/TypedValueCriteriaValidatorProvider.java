package com.torneno.common.query;

/**
 * The {@link CriteriaValidatorProvider} of queries over typed values.
 */
public class TypedValueCriteriaValidatorProvider extends CriteriaValidatorProvider {
}
