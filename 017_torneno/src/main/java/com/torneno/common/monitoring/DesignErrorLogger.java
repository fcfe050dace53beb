/*
 * Writes one error line for each failure in a designed object, naming the object, its type and
 * uuid, the user who saw it, and the error's message.
 */
package com.torneno.common.monitoring;

import com.torneno.ix.analysis.index.TypedUuid;

import org.apache.log4j.Logger;

/** Logs errors in designed objects (such as a record view whose expression fails) for designers. */
public class DesignErrorLogger {
  private static final Logger LOG = Logger.getLogger(DesignErrorLogger.class);

  public enum ObjectType {
    RECORD_VIEW
  }

  public void log(String username, String objectName, ObjectType objectType, TypedUuid objectUuid, Throwable error) {
    // A null error leaves the message part empty. The error is also passed to log4j, so its stack
    // trace is logged with the line.
    LOG.error(String.format("Design error in %s \"%s\" (%s), seen by %s: %s", objectType, objectName, objectUuid,
        username, error == null ? "" : error.getMessage()), error);
  }
}
