/*
 * Adapts an expression-tree selection into a projection by delegating every answer to the wrapped
 * selection. The selection's value gives the name and its field type name gives the type. Its tree
 * decides whether this counts as an aggregation.
 */
package com.torneno.record.query.projection;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.query.ComplexRecordProjection;
import com.torneno.record.query.selection.QueryRecordExprTreeSelection;
import com.torneno.record.queryrecordconversion.AggregateQueryRecordFunctionCall;
import com.torneno.record.queryrecordconversion.QueryRecordExprTree;

import java.util.Objects;

public class QueryRecordExprTreeProjection implements ComplexRecordProjection {

  private final QueryRecordExprTreeSelection queryRecordExprTreeSelection;

  public QueryRecordExprTreeProjection(QueryRecordExprTreeSelection queryRecordExprTreeSelection) {
    this.queryRecordExprTreeSelection = queryRecordExprTreeSelection;
  }

  @Override
  public String getProjectionName() {
    return queryRecordExprTreeSelection.getValue();
  }

  @Override
  public Type getProjectionType() {
    // The type is looked up from the selection's type name on each call.
    return Type.getType(queryRecordExprTreeSelection.getFieldType());
  }

  @Override
  public boolean isAggregation() {
    // Only a tree whose root is an aggregate function call counts; any other tree, including one
    // that nests an aggregate below its root, reports false.
    return queryRecordExprTreeSelection.getQueryRecordExprTree() instanceof AggregateQueryRecordFunctionCall;
  }

  public QueryRecordExprTree getQueryRecordExprTree() {
    return queryRecordExprTreeSelection.getQueryRecordExprTree();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    QueryRecordExprTreeProjection that = (QueryRecordExprTreeProjection) o;
    // Equality is entirely that of the wrapped selection.
    return Objects.equals(queryRecordExprTreeSelection, that.queryRecordExprTreeSelection);
  }

  @Override
  public int hashCode() {
    return Objects.hash(queryRecordExprTreeSelection);
  }
}
