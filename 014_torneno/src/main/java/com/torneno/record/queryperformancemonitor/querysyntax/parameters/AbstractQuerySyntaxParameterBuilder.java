/*
 * Shared base for builders that each render one query parameter as indented expression text in a
 * fresh StringBuilder. Subclasses must implement the three-argument buildExpression; the
 * four-argument variant throws UnsupportedOperationException unless a subclass overrides it.
 * Indent levels are plain counts, turned into text by repeating the helpers' TAB string that many
 * times.
 */
package com.torneno.record.queryperformancemonitor.querysyntax.parameters;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.filters.helper.RecordQueryExpressionGeneratorHelpers;
import com.torneno.type.cdt.value.RecordAggregation;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractQuerySyntaxParameterBuilder {
  protected abstract <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength);

  protected <T> StringBuilder buildExpression(ReadOnlyRecordTypeDefinition recordTypeDefinition, T querySyntaxObject, int startingIndentLength,
                                              RecordAggregation recordAggregation) {
    throw new UnsupportedOperationException();
  }

  protected static int increaseIndent(int indent) {
    return indent + 1;
  }

  protected static String getIndentString(int indent) {
    return StringUtils.repeat(RecordQueryExpressionGeneratorHelpers.TAB, indent);
  }

  protected static void appendCloseParenthesis(StringBuilder expression, int indent) {
    RecordQueryExpressionGeneratorHelpers.addClosingParenthesis(expression, getIndentString(indent));
  }

  protected static void startNewSubParameter(StringBuilder expression, String parameterString, String indent, boolean isFirstParam) {
    if (!isFirstParam) {
      expression.append(",\n");
    }
    expression.append(indent);
    expression.append(parameterString);
  }
}
