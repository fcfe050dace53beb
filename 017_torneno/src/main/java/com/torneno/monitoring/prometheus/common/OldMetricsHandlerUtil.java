/*
 * Builds a help-text suffix that spells out a metric's full, underscore-joined name.
 */
package com.torneno.monitoring.prometheus.common;

/** Help-text helpers for metrics that were renamed. */
public final class OldMetricsHandlerUtil {
  private OldMetricsHandlerUtil() {
  }

  /**
   * The suffix appended to a metric's help text that gives its full name, namespace_subsystem_name
   * (empty parts left out), so the metric can be found under its current name.
   */
  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    StringBuilder full = new StringBuilder();
    for (String part : new String[] {namespace, subsystem, name}) {
      if (part != null && !part.isEmpty()) {
        // An underscore goes only between parts that are present: ("app", null, "hits") gives "
        // (full name: app_hits)", and all-empty parts give " (full name: )".
        full.append(full.length() == 0 ? "" : "_").append(part);
      }
    }
    return " (full name: " + full + ")";
  }
}
