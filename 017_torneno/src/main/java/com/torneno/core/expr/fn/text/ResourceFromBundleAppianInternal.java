/*
 * Reads a key from a named bundle for a locale through BundleUtils and fills the placeholders {0},
 * {1} and so on with args in order.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.util.BundleUtils;

import java.util.Locale;

/** Localized texts from a named resource bundle, as expression functions show them. */
public final class ResourceFromBundleAppianInternal {
  private ResourceFromBundleAppianInternal() {
  }

  /** The text of {@code key} in {@code bundleName} for {@code locale}, with {0}, {1} ... filled in. */
  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... args) {
    // How a missing bundle or key is handled is left to BundleUtils.
    return BundleUtils.getText(BundleUtils.getBundle(bundleName, locale), key, args);
  }
}
