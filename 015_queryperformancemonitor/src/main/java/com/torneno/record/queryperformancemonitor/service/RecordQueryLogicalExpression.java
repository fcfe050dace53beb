/*
 * Logical-expression counterpart of RecordQueryFilter: the same rendering inputs without a locale,
 * plus a comment switch and an operator string.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

import java.util.Optional;

public interface RecordQueryLogicalExpression {

    StringBuilder getQueryLogicalExpression(
            RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
            Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
            int indentLevel
    );

    void setGenerateComment(boolean generateComment);

    String getOperator();
}
