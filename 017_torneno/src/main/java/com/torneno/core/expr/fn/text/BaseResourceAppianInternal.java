/*
 * Looks up message texts in the built-in functions' bundle, falling back to the key itself
 * whenever the bundle or the key cannot be found.
 */
package com.torneno.core.expr.fn.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of the built-in expression functions' messages. */
public final class BaseResourceAppianInternal {
  /** The bundle of the built-in functions' messages. */
  public static final String BUNDLE = "text.java.com.torneno.core.expr.fn.resources";

  private BaseResourceAppianInternal() {
  }

  /** The text of {@code key}, or the key itself when the bundle does not have it. */
  public static String getResourceString(String key, Locale locale, ResourceBundle.Control control) {
    try {
      // A null locale is looked up as Locale.US.
      Locale l = locale == null ? Locale.US : locale;
      // A given ResourceBundle.Control decides how candidate bundles are found and loaded; without
      // one, the default lookup is used.
      ResourceBundle bundle = control == null ? ResourceBundle.getBundle(BUNDLE, l) : ResourceBundle.getBundle(BUNDLE, l, control);
      // A key that is missing gives back the key itself instead of throwing.
      return bundle.containsKey(key) ? bundle.getString(key) : key;
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
