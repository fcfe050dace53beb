/*
 * The fixed text reaches the non-sensitive log through its one getter, getNonSensitiveLogMessage.
 */
package com.torneno.record.logging;

/**
 * A fixed log text (usually an enum constant) that holds no sensitive data and may be written to
 * the non-sensitive log. The text may be a format string whose arguments are filtered separately.
 */
public interface AllowedLoggingString {
  String getNonSensitiveLogMessage();
}
