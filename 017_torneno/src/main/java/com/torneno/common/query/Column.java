/*
 * A field chosen by a query, with an optional alias and a visibility flag. Equality needs the same
 * runtime class and equal field, alias and visibility. A plain Column therefore never equals an
 * AggregationColumn with the same field.
 */
package com.torneno.common.query;

import java.io.Serializable;
import java.util.Objects;

/**
 * A selected field of a query, under an alias, shown or hidden.
 */
public class Column implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String field;
  private final String alias;
  private final boolean visible;

  public Column(String field, String alias, boolean visible) {
    this.field = field;
    // The builder's select(String...) leaves this null.
    this.alias = alias;
    this.visible = visible;
  }

  public String getField() {
    return field;
  }

  public String getAlias() {
    return alias;
  }

  public boolean isVisible() {
    return visible;
  }

  @Override
  public boolean equals(Object o) {
    // Comparing exact classes keeps equality symmetric with the AggregationColumn subclass.
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    Column other = (Column) o;
    return Objects.equals(field, other.field) && Objects.equals(alias, other.alias) && visible == other.visible;
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, alias, visible);
  }

  @Override
  public String toString() {
    // With no alias this prints, for example, "name as null".
    return field + " as " + alias;
  }
}
