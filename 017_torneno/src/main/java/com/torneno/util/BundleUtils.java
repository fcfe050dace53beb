/*
 * Static access to resource bundles that falls back instead of failing. getBundle falls back to a
 * shared empty bundle, and getText falls back to the key itself. The class-based overload chains
 * the two and uses the class's full name as the base name.
 */
package com.torneno.util;

import org.apache.log4j.Logger;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads localized texts from resource bundles. A missing bundle reads as an empty one and a
 * missing key gives the key itself, both logged, so a missing text never fails the caller.
 */
public final class BundleUtils {
  private static final Logger LOG = Logger.getLogger(BundleUtils.class);

  private BundleUtils() {
  }

  public static ResourceBundle getBundle(String baseName, Locale locale) {
    try {
      // A null locale is read as US.
      return ResourceBundle.getBundle(baseName, locale == null ? Locale.US : locale);
    } catch (MissingResourceException e) {
      LOG.warn("Missing resource bundle " + baseName);
      // EMPTY contains no keys, so every getText on it logs a warning and returns the key.
      return EMPTY;
    }
  }

  /** The text for the key, with {0}, {1} ... replaced by the arguments when there are any. */
  public static String getText(ResourceBundle bundle, String key, Object... args) {
    String text;
    if (bundle != null && bundle.containsKey(key)) {
      text = bundle.getString(key);
    } else {
      LOG.warn("Missing text " + key);
      return key;
    }
    // Without arguments the text is returned raw and never passes through MessageFormat, so its
    // quotes and braces stay as written; with arguments, single quotes act as escapes.
    if (args == null || args.length == 0) {
      return text;
    }
    // A missing or empty bundle locale, such as the root bundle's, is replaced by US when
    // formatting the arguments.
    Locale locale = bundle.getLocale() == null || bundle.getLocale().toString().isEmpty() ? Locale.US : bundle.getLocale();
    // For example, the text Total {0} with the argument 5 gives Total 5.
    return new MessageFormat(text, locale).format(args);
  }

  /** The text for the key in the bundle named after the class (its .properties beside it). */
  public static String getText(Class<?> owner, Locale locale, String key, Object... args) {
    return getText(getBundle(owner.getName(), locale), key, args);
  }

  private static final ResourceBundle EMPTY = new ResourceBundle() {
    @Override
    protected Object handleGetObject(String key) {
      return null;
    }

    @Override
    public Enumeration<String> getKeys() {
      return Collections.emptyEnumeration();
    }
  };
}
