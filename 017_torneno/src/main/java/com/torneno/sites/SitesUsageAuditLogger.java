/*
 * Sends site usage audit lines to their own log4j logger, so they can be routed apart from the
 * application log.
 */
package com.torneno.sites;

import org.apache.log4j.Logger;

/** Writes one line per use of a Site to the sites usage audit log. */
public final class SitesUsageAuditLogger {
  static final Logger USAGE_LOG = Logger.getLogger("com.torneno.audit.sites-usage");

  /** What the user did on the site. */
  public enum Action {
    SITE_RECORD_LIST_SEARCH
  }

  private SitesUsageAuditLogger() {
  }

  /** Logs the action with the site's and the page's url stubs, comma-separated. */
  public static void logUsage(Action action, String siteUrlStub, String pageUrlStub) {
    // Logged at INFO as action,site,page with no escaping. A stub that holds a comma adds extra
    // fields, and a null stub is written as "null".
    USAGE_LOG.info(action.name() + "," + siteUrlStub + "," + pageUrlStub);
  }
}
