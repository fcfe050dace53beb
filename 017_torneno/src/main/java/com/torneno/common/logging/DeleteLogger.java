/*
 * Writes one INFO line per deletion to its own logger, as "Deleted <type> <name> (id <id>) by
 * <user>"; null arguments print as "null".
 */
package com.torneno.common.logging;

import org.apache.log4j.Logger;

/** Audit log of deleted objects: one line per deletion, naming the object and who deleted it. */
public final class DeleteLogger {
  private static final Logger LOG = Logger.getLogger(DeleteLogger.class);

  private DeleteLogger() {
  }

  public static void logInfo(String objectId, String objectType, String objectName, String username) {
    LOG.info(String.format("Deleted %s %s (id %s) by %s", objectType, objectName, objectId, username));
  }
}
