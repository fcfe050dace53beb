/*
 * Yields a literal object reference expression for a record type and selector string, and the
 * locale in use.
 */
package com.torneno.record.queryperformancemonitor.service;

import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

import java.util.Locale;

public interface RecordLiteralObjectReferenceExpressionCreator {

    String getLiteralObjectReferenceExpression(ReadOnlyRecordTypeDefinition sourceRecordType, String selector);

    Locale getLocale();
}
