// Stand-in for the host process engine's error: no process with the given id.
package com.torneno.suiteapi.process.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** Stand-in for the host process engine's error: no process with the given id. */
public class InvalidProcessException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidProcessException(String message) {
    super(message, null);
  }
}
