/*
 * Signals that the caller lacks privileges on a record type, passing the base record type UUID as
 * the error code's argument.
 */
package com.torneno.record.customfields;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class CustomFieldInsufficientPrivilegesException extends AppianRuntimeException {

  public CustomFieldInsufficientPrivilegesException(String baseRecordTypeUuid) {
    super(ErrorCode.RECORD_TYPE_INSUFFICIENT_PRIVILEGES, (Object) baseRecordTypeUuid);
  }
}
