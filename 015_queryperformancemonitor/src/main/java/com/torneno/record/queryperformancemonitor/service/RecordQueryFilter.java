/*
 * A single filter condition with field, operator and value strings, rendered into a StringBuilder
 * at an indent level and locale using an expression creator and an optional record type;
 * setGenerateComment switches comment output.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

import java.util.Locale;
import java.util.Optional;

public interface RecordQueryFilter {

    StringBuilder getQueryFilter(
            RecordLiteralObjectReferenceExpressionCreator recordLiteralObjectReferenceExpressionCreator,
            Optional<ReadOnlyRecordTypeDefinition> recordTypeDefinition,
            int indentLevel,
            Locale locale
    );

    void setGenerateComment(boolean generateComment);

    String getField();

    String getValue();

    String getOperator();
}
