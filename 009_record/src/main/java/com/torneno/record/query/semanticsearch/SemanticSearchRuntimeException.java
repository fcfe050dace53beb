/*
 * Wraps any exception as an application runtime exception that carries the semantic search error
 * code and the cause's message.
 */
package com.torneno.record.query.semanticsearch;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class SemanticSearchRuntimeException extends AppianRuntimeException {

    public SemanticSearchRuntimeException(Exception cause) {
        super(cause,
              ErrorCode.UNEXPECTED_SEMANTIC_SEARCH_RUNTIME_ERROR,
              cause.getMessage());
    }
}
