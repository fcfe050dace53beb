/*
 * Unchecked wrapper that carries a checked exception as its cause.
 */
package com.torneno.kougar.mapper.exceptions;

/** Carries a checked exception through code whose signature does not declare it. */
public class UndeclaredException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UndeclaredException(Throwable cause) {
    super(cause);
  }
}
