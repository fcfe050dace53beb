package com.torneno.record.activity;

import com.torneno.core.expr.portable.Value;
import com.torneno.record.service.RecordMutationAction;

/**
 * Checks record map input for a mutation action, returning the maps or an error in one result.
 */
public interface RecordMutationActivityValidator {
  RecordMutationInputValidationResult validateRecordMapInputs(Value<?> recordMaps, RecordMutationAction action);
}
