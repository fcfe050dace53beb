/*
 * Single-method contract that rejects a filter's record field by throwing
 * QueryFilterFieldValidationException.
 */
package com.torneno.record.query.validation;

import com.torneno.core.data.RecordField;

public interface QueryFilterFieldValidator {

    void validateRecordField(RecordField recordField) throws QueryFilterFieldValidationException;

}
