/*
 * A throwable hands its loggable message over through its single getter.
 */
package com.torneno.record.logging;

/**
 * Implemented by throwables whose message, as given here, holds no sensitive data and may be
 * written to the non-sensitive log.
 */
public interface HasNonSensitiveLogMessage {
  String getNonSensitiveLogMessage();
}
