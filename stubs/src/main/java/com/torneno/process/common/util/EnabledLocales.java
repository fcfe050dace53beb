// Stand-in for the host's locale settings: the site's primary locale is read from the settings file
// (conf.locale.primary, a language tag such as "en-US"), else the JVM's default locale.
package com.torneno.process.common.util;

import java.util.Locale;

import com.torneno.common.config.SettingsFile;

/**
 * Stand-in for the host's locale settings: the site's primary locale is read from the settings
 * file (conf.locale.primary, a language tag such as "en-US"), else the JVM's default locale.
 */
public final class EnabledLocales {
  private EnabledLocales() {
  }

  public static SiteLocaleSettings getSiteLocaleSettings() {
    String tag = SettingsFile.get("conf.locale.primary");
    return new SiteLocaleSettings(tag == null || tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag));
  }

  /** The site's locale settings. */
  public static final class SiteLocaleSettings {
    private final Locale primaryLocale;

    public SiteLocaleSettings(Locale primaryLocale) {
      this.primaryLocale = primaryLocale;
    }

    public Locale getPrimaryLocale() {
      return primaryLocale;
    }
  }
}
