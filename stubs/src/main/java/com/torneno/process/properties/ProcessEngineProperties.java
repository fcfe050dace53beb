// Stand-in for the host process engine's property names.
package com.torneno.process.properties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host process engine's property names. A query field naming a process, process
 * model or task property ("pp.name", "pm.id", "tp.status") or a process variable ("pv.total") is
 * written in reports as the literal expression "pp!name", "pm!id", "tp!status", "pv!total".
 */
public final class ProcessEngineProperties {
  private static final Pattern FIELD = Pattern.compile("(pp|pm|tp|pv)\\.([A-Za-z_][A-Za-z0-9_]*)");

  private ProcessEngineProperties() {
  }

  /** The field's literal expression, or null when the field names no engine property. */
  public static String toLiteralExpression(String field) {
    Matcher m = field == null ? null : FIELD.matcher(field);
    return m != null && m.matches() ? m.group(1) + "!" + m.group(2) : null;
  }
}
