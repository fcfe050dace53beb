/*
 * A lookup failure that keeps the requested id alongside the error code and its arguments, which
 * go to the parent exception.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/** No object has the given id, or the current user cannot see it. */
public class ObjectNotFoundException extends AppianException {
  /**
   * Held as Object, so ids of any type fit.
   */
  private final Object id;

  public ObjectNotFoundException(Object id, ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.id = id;
  }

  public Object getId() {
    return id;
  }
}
