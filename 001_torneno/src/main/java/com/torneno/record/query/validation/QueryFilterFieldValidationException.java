/*
 * Checked AppianException for a record field in a query filter that fails validation.
 */
package com.torneno.record.query.validation;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class QueryFilterFieldValidationException extends AppianException {
    /**
     * The error code and its arguments go unchanged to AppianException.
     */
    public QueryFilterFieldValidationException(ErrorCode error, Object... errorCodeArgs) {
        super(error, errorCodeArgs);
    }
}
