// Stand-in for the host content registry's error: no object with the given id or uuid.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** Stand-in for the host content registry's error: no object with the given id or uuid. */
public class InvalidContentException extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidContentException(String message) {
    super(message, null);
  }
}
