/*
 * A runtime exception for data access failures caused by the user the work ran as. It carries an
 * error code whose message is filled from the given arguments, with or without a causing
 * throwable.
 */
package com.torneno.common.persistence.data;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * A data access failure caused by the user the work ran as (for example a user that the primary
 * data source does not know); running the same work as another user may succeed.
 */
public class AppianDataUserException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * The arguments fill the error code's message in order.
   */
  public AppianDataUserException(ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
  }

  public AppianDataUserException(Throwable cause, ErrorCode errorCode, Object... errorCodeArgs) {
    super(cause, errorCode, errorCodeArgs);
  }
}
