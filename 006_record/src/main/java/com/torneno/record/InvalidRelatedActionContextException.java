package com.torneno.record;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Indicates that a related action specified an invalid Process Context Expression.
 *
 */
public class InvalidRelatedActionContextException extends AppianException {
  /** default serial version id */
  private static final long serialVersionUID = 1L;
  /**
   * Construct an instance with the specified properties.
   *
   * @param cause Exception that results in the failure
   * @param recordTypeName - name of record type
   * @param relatedActionId - id of related action
   */
  public InvalidRelatedActionContextException(Throwable cause, String recordTypeName, Long relatedActionId) {
    // The message arguments are the record type name, the related action id and the cause's
    // message, in that order. A null cause throws NullPointerException here.
    super(ErrorCode.RELATED_ACTION_INVALID_CONTEXT, cause, new Object[] {recordTypeName, relatedActionId, cause.getMessage()});
  }
}
