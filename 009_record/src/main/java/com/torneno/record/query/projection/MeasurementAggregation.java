/*
 * Describes a reduction over one field, such as a count or an average, named by its alias and
 * optionally narrowed by aggregation filters. The return type is chosen once in the constructor
 * from the function and the field's type name. After that the getters expose stored values.
 * Equality and hashing cover field, alias, function and filters, but not the return type.
 */
package com.torneno.record.query.projection;

import com.torneno.common.query.AggregationFilter;
import com.torneno.common.query.AggregationFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.query.ComplexRecordAggregation;
import com.torneno.type.AppianTypeLong;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Used for numerical data reductions like averages, sums or distinct count.
 */
public class MeasurementAggregation implements ComplexRecordAggregation<AggregationFunction> {

  protected final String fieldUuid;
  protected final AggregationFunction reductionFunction;
  protected final String alias;
  protected final List<AggregationFilter> filters;
  protected Type returnType;

  public MeasurementAggregation(
      String fieldUuid,
      String fieldType,
      AggregationFunction reductionFunction,
      String alias
  ) {
    // Delegates with an empty filter list, so this path never leaves filters null.
    this(fieldUuid, fieldType, reductionFunction, alias, Collections.emptyList());
  }

  public MeasurementAggregation(
      String fieldUuid,
      String fieldType,
      AggregationFunction reductionFunction,
      String alias,
      List<AggregationFilter> filters
  ) {
    this.fieldUuid = fieldUuid;
    // Computed before the function is stored; a null function throws here.
    this.returnType = getReturnType(reductionFunction, fieldType);
    this.reductionFunction = reductionFunction;
    this.alias = alias;
    // The list reference is stored directly.
    this.filters = filters;
  }

  public String getField() {
    return this.fieldUuid;
  }

  public String getAlias() {
    return this.alias;
  }

  @Override
  public AggregationFunction getAggregationFunction() {
    return this.reductionFunction;
  }

  public String getProjectionName() {
    return this.alias;
  }

  public Type getProjectionType() {
    return this.returnType;
  }

  public List<AggregationFilter> getFilters() {
    return this.filters;
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }

  /**
   * Returns the return type for the aggregation
   * @param reductionFunction The reduction function
   * @param recordSourceFieldType The input record source field type
   * @return the resulting type
   */
  private static Type getReturnType(AggregationFunction reductionFunction, String recordSourceFieldType) {

    // Rejected up front, because switching on a null enum would throw a NullPointerException
    // instead.
    if (reductionFunction == null) {
      throw new UnsupportedOperationException("Reduction function should not be null");
    }
    switch (reductionFunction) {
      // Counts are integers whatever the field type, so counting a text field still yields the
      // integer type.
      case COUNT:
      case DISTINCT_COUNT:
        return Type.getType(AppianTypeLong.INTEGER);
      // Averages always yield a double; for example, AVG over an integer field.
      case AVG:
        return Type.getType(AppianTypeLong.DOUBLE);
      default:
        // Any other function keeps the source field's type, resolved from its type name; a sum
        // over a decimal field returns that field's type.
        return Type.getType(recordSourceFieldType);
    }
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    MeasurementAggregation other = (MeasurementAggregation) object;
    return Objects.equals(fieldUuid, other.fieldUuid)
        && Objects.equals(alias, other.alias)
        && Objects.equals(reductionFunction, other.reductionFunction)
        && Objects.equals(filters, other.filters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        fieldUuid,
        alias,
        reductionFunction,
        filters
    );
  }
}
