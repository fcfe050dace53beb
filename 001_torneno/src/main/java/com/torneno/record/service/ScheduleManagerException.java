/*
 * Checked exception for schedule manager failures, built from a cause or a message.
 */
package com.torneno.record.service;

public class ScheduleManagerException extends Exception {

  public ScheduleManagerException(Throwable cause) {
    super(cause);
  }

  public ScheduleManagerException(String message) {
    super(message);
  }
}
