/*
 * Write exception for trigger reordering that always carries the generic error code.
 */
package com.torneno.record.data.persist.error;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TriggerReorderingException extends RecordSourceWriteException {
  public TriggerReorderingException() {
    super(ErrorCode.GENERIC_ERROR);
  }
}
