/*
 * Checked AppianException for a query filter value that fails validation, passing the ErrorCode
 * and its arguments unchanged to the superclass.
 */
package com.torneno.record.query.validation;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class QueryFilterValueValidationException extends AppianException {
    public QueryFilterValueValidationException(ErrorCode error, Object... errorCodeArgs) {
        super(error, errorCodeArgs);
    }
}
