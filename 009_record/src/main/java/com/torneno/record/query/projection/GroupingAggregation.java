/*
 * Describes a grouping aggregation over one field, named by its alias. Either the caller gives the
 * return type directly and no grouping function is kept, or a grouping function is given and the
 * return type is derived from it by the static lookup. That lookup also rejects unsupported
 * functions. Equality covers field, alias and function but not the return type.
 */
package com.torneno.record.query.projection;

import com.torneno.common.query.GroupingFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.record.query.ComplexRecordAggregation;
import com.torneno.type.AppianTypeLong;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Used for date-based grouping functions like grouping employee birthdays by year.
 */
public class GroupingAggregation implements ComplexRecordAggregation<GroupingFunction> {

  protected final String fieldUuid;
  protected final GroupingFunction groupingFunction;
  protected final String alias;
  protected final Type returnType;

  public GroupingAggregation(
      String fieldUuid,
      Type returnType,
      String alias) {
    this.fieldUuid = fieldUuid;
    this.returnType = returnType;
    // With this constructor getAggregationFunction returns null, and equality then rests on field
    // and alias only.
    this.groupingFunction = null;
    this.alias = alias;
  }

  public GroupingAggregation(
      String fieldUuid,
      GroupingFunction groupingFunction,
      String alias) {
    this.fieldUuid = fieldUuid;
    // Computed before the function is stored; a null or unsupported function throws here, so no
    // instance is built.
    this.returnType = getAggregationReturnType(groupingFunction);
    this.groupingFunction = groupingFunction;
    this.alias = alias;
  }

  public String getField() {
    return this.fieldUuid;
  }

  public String getAlias() {
    return this.alias;
  }

  @Override
  public GroupingFunction getAggregationFunction() {
    return this.groupingFunction;
  }

  public String getProjectionName() {
    // The alias, not the field identifier, names this projection.
    return this.alias;
  }

  public Type getProjectionType() {
    return this.returnType;
  }

  @Override
  public boolean equals(Object object) {
    if (object == this) {
      return true;
    }

    if (object == null || getClass() != object.getClass()) {
      return false;
    }

    GroupingAggregation other = (GroupingAggregation) object;
    return Objects.equals(fieldUuid, other.fieldUuid)
      && Objects.equals(alias, other.alias)
      && Objects.equals(groupingFunction, other.groupingFunction);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldUuid, alias, groupingFunction);
  }

  @Override
  public String toString() {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }

  /**
   * Returns the return type for the aggregation
   * @param groupingFunction The grouping function
   * @return the resulting type
   */
  public static Type getAggregationReturnType(GroupingFunction groupingFunction) {

    // Checked before the switch, because switching on a null enum would throw a
    // NullPointerException instead.
    if (groupingFunction == null) {
      throw new UnsupportedOperationException("Grouping function should not be null");
    }

    switch (groupingFunction) {
        // Every supported date part yields a whole number; for example, YEAR on a birth date gives
        // the integer type.
        case YEAR:
        case MONTH:
        case MONTH_OF_YEAR:
        case DAY_OF_MONTH:
        case HOUR_OF_DAY:
        case MINUTE_OF_HOUR:
          return Type.getType(AppianTypeLong.INTEGER);

        default:
            // Any other function is rejected, with its name as the exception message.
            throw new UnsupportedOperationException(String.valueOf(groupingFunction));
        }
  }
}
