package com.torneno.record.service;

import com.torneno.core.expr.Expression;
import com.torneno.record.domain.ReadOnlyRecordAction;

import java.util.List;

/**
 * API for providing Expressions encoded by relevant process models for the Record Designer to assess for
 * potential usage impact and value preservation.
 */
public interface ProvidesProcessModelExpressions {
    /**
     * Gets any Expressions baked into process models (e.g., in CDTs or event results) for a record action.
     * If none are found, returns an empty collection.
     * @param recordAction
     * @return The expressions.
     */
    List<Expression> getProcessModelExpressions(ReadOnlyRecordAction recordAction);
}
