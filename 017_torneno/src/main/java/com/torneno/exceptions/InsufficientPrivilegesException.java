/*
 * A privilege failure that records the user and the object id involved, besides the error code and
 * arguments handed to the parent exception.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/** A user lacks the privileges for an object. */
public class InsufficientPrivilegesException extends PrivilegeException {
  private final String username;
  /**
   * Held as Object, so the id can be whatever the caller uses to address the object.
   */
  private final Object id;

  public InsufficientPrivilegesException(String username, Object id, ErrorCode errorCode, Object... errorCodeArgs) {
    super(errorCode, errorCodeArgs);
    this.username = username;
    this.id = id;
  }

  public String getUsername() {
    return username;
  }

  public Object getId() {
    return id;
  }
}
