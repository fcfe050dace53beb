/*
 * Checked failure raised when a value cannot be read, created, set, found as a type or matched to
 * a target class.
 */
package com.torneno.common.xml;

/** A value could not be converted between a bean and its typed value form. */
public class JaxbConversionException extends Exception {
  private static final long serialVersionUID = 1L;

  public JaxbConversionException(String message) {
    super(message);
  }

  public JaxbConversionException(String message, Throwable cause) {
    super(message, cause);
  }
}
