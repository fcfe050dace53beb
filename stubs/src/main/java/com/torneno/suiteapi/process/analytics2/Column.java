// Stand-in for the host process report engine's column: a local id, a name, the expression that
// computes it, whether it is shown, and grouping and aggregation settings.
package com.torneno.suiteapi.process.analytics2;

import java.io.Serializable;

/**
 * Stand-in for the host process report engine's column: a local id, a name, the expression that
 * computes it, whether it is shown, and grouping and aggregation settings. Result rows carry its
 * value under {@link #getStringId()}.
 */
public class Column implements Serializable {
  private static final long serialVersionUID = 1L;
  private final int localId;
  private final String name;
  private final String expression;
  private final boolean visible;
  private final String format;
  private boolean group;
  private Integer columnAggregationFunction;

  public Column(int localId, String name, String expression, boolean visible, String format) {
    this.localId = localId;
    this.name = name;
    this.expression = expression;
    this.visible = visible;
    this.format = format;
  }

  public Integer getLocalId() {
    return localId;
  }

  /** The key of this column's value in a result row: "c" and the local id. */
  public String getStringId() {
    return "c" + localId;
  }

  public String getName() {
    return name;
  }

  public String getExpression() {
    return expression;
  }

  public boolean isVisible() {
    return visible;
  }

  public String getFormat() {
    return format;
  }

  public boolean isGroup() {
    return group;
  }

  public void setGroup(boolean group) {
    this.group = group;
  }

  public Integer getColumnAggregationFunction() {
    return columnAggregationFunction;
  }

  public void setColumnAggregationFunction(Integer columnAggregationFunction) {
    this.columnAggregationFunction = columnAggregationFunction;
  }
}
