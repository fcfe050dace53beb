/*
 * Supplies one shared, fixed session for code that runs without a user session.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

import java.util.Locale;
import java.util.TimeZone;

/** The session used where no user session applies: US English and UTC. */
public final class DefaultSession {
  /**
   * Created once when the class loads, so every caller gets the same session object.
   */
  private static final Session DEFAULT = new SessionImpl(Locale.US, TimeZone.getTimeZone("UTC"));

  private DefaultSession() {}

  public static Session getDefaultSession() {
    return DEFAULT;
  }
}
