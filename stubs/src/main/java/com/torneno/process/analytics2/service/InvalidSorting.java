// Stand-in for the host process report engine's error: the report sorts by a column it does not
// have.
package com.torneno.process.analytics2.service;

import com.torneno.suiteapi.common.exceptions.AppianException;

/** Stand-in for the host process report engine's error: the report sorts by a column it does not have. */
public class InvalidSorting extends AppianException {
  private static final long serialVersionUID = 1L;

  public InvalidSorting(String message) {
    super(message, null);
  }
}
