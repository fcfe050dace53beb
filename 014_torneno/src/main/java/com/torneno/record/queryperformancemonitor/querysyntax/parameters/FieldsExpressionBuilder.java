/*
 * Renders an array of field selections as a fields parameter. The shared creator turns each
 * selection string into a record field reference expression, and the helpers' list formatter joins
 * the references at the starting indent.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;

import java.util.ArrayList;
import java.util.List;

public class FieldsExpressionBuilder extends AbstractQuerySyntaxParameterBuilder {
  private final transient RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator;

  public FieldsExpressionBuilder(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator) {
    this.recordLiteralObjectReferenceExpressionCreator = recordLiteralObjectReferenceExpressionCreator;
  }

  @Override
  public <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength) {
    StringBuilder expression = new StringBuilder();

    // Only a String array is handled; any other object, including a list of strings, yields an
    // empty builder.
    if (querySyntaxObject instanceof String[]) {
      String[] selections = (String[]) querySyntaxObject;
      expression.append("fields: ");

      List<String> fieldReferenceExpressions = new ArrayList<>();
      // References keep the order of the array.
      for (String selection : selections) {
        fieldReferenceExpressions.add(recordLiteralObjectReferenceExpressionCreator.getLiteralObjectReferenceExpression(recordTypeDefinition, selection));
      }

      // There is no a! call to open here, so the list is formatted at the starting indent without
      // an extra level.
      expression.append(RecordQueryExpressionGeneratorHelpers.makeListExpression(startingIndentLength, fieldReferenceExpressions));
    }

    return expression;
  }
}
