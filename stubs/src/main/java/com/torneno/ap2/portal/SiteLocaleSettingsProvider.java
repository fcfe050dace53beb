// Stand-in for the host portal's locale settings bean: the current settings as EnabledLocales reads
// them.
package com.torneno.ap2.portal;

import com.torneno.process.common.util.EnabledLocales;

/** Stand-in for the host portal's locale settings bean: the current settings as {@link EnabledLocales} reads them. */
public class SiteLocaleSettingsProvider {
  public EnabledLocales.SiteLocaleSettings get() {
    return EnabledLocales.getSiteLocaleSettings();
  }
}
