/*
 * The returned Session is the source of the current user's locale and time zone.
 */
package com.torneno.common.i18n;

import com.torneno.services.Session;

/** Gives the locale and time zone in which to show values to the current user. */
public interface LocalizationContextProvider {
  Session get();
}
