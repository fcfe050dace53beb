/*
 * Static string-building helpers that lay out generated query expressions as indented,
 * comma-separated text. The two list methods render each logical expression or query filter one
 * indent level deeper. They then hand the strings to makeListExpression, which wraps them in
 * braces. startNewParameter and addClosingParenthesis let callers separate arguments and close
 * calls at a chosen indent.
 */
package com.torneno.record.queryperformancemonitor.filters.helper;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.queryperformancemonitor.service.RecordLiteralObjectReferenceExpressionCreator;
import com.torneno.record.queryperformancemonitor.service.RecordQueryFilter;
import com.torneno.record.queryperformancemonitor.service.RecordQueryLogicalExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class RecordQueryExpressionGeneratorHelpers {

  public static final String COMMA_END_LINE = ",\n";
  /**
   * One indent level is two spaces; the list helpers repeat it once per level.
   */
  public static final String TAB = StringUtils.repeat(" ", 2);

  /**
   * Protected constructor prevents direct instances while still allowing subclasses.
   */
  protected RecordQueryExpressionGeneratorHelpers() {}

  public static void startNewParameter(StringBuilder builder, String indent) {
    builder.append(COMMA_END_LINE).append(indent);
  }

  public static void addClosingParenthesis(StringBuilder expression, String indentForClosingParen) {
    expression.append("\n").append(indentForClosingParen).append(")");
  }

  public static StringBuilder getDelimitedLogicalExpressionListExpression(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
      Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition, List<RecordQueryLogicalExpression> logicalExpressions, int startingIndent) {

    // Items are rendered one level deeper than the braces, so their own nested lines sit inside
    // the list.
    int currentIndent = startingIndent + 1;
    List<String> logicalExpressionStrings = new ArrayList<>();
    for (RecordQueryLogicalExpression logicalExpression : logicalExpressions) {
      logicalExpressionStrings.add(logicalExpression.getQueryLogicalExpression(recordLiteralObjectReferenceExpressionCreator, recordTypeDefinition, currentIndent).toString());
    }

    return makeListExpression(startingIndent, logicalExpressionStrings);
  }

  public static StringBuilder getDelimitedQueryFilterListExpression(RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
      Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition, List<RecordQueryFilter> queryFilters, int startingIndent, Locale locale) {

    int currentIndent = startingIndent + 1;
    List<String> queryFiltersExpressions = new ArrayList<>();
    for (RecordQueryFilter queryFilter : queryFilters) {
      queryFiltersExpressions
          .add(queryFilter.getQueryFilter(recordLiteralObjectReferenceExpressionCreator, recordTypeDefinition, currentIndent, locale).toString());
    }

    return makeListExpression(startingIndent, queryFiltersExpressions);
  }

  public static StringBuilder makeListExpression(int indentForClosingBraces, List<String> listItem) {
    // With indentForClosingBraces 1, items are indented by four spaces and the closing brace by
    // two, so items a and b give "{\n    a,\n    b\n  }". An empty list leaves an indented blank
    // line between the braces.
    String delimiter = COMMA_END_LINE + StringUtils.repeat(TAB, indentForClosingBraces + 1);
    return new StringBuilder("{\n")
        .append(StringUtils.repeat(TAB, indentForClosingBraces + 1)).append(String.join(delimiter, listItem)).append("\n")
        .append(StringUtils.repeat(TAB, indentForClosingBraces))
        .append("}");
  }

  /**
   * The text is placed between the quotes exactly as given, with no escaping of embedded
   * characters.
   */
  public static StringBuilder getStringWithQuotes(String string) {
    return new StringBuilder().append("\"") // quote
        .append(string).append("\"");
  }
}
