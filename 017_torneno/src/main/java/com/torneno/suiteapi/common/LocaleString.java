/*
 * Holds the texts of one value per locale in a read-only copy. The copy keeps the insertion order
 * of the given map, and that order decides which text counts as first in the fallbacks. Both
 * lookups end in the same fallback, so they agree on it.
 */
package com.torneno.suiteapi.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** A text given in several locales, such as the name of a process model. */
public final class LocaleString implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Map<Locale, String> values;

  public LocaleString(Map<Locale, String> values) {
    // Copying first means later changes to the caller's map are not seen. A null map throws
    // NullPointerException.
    this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }

  public static LocaleString of(Locale locale, String value) {
    return new LocaleString(Collections.singletonMap(locale, value));
  }

  /** The text in the locale, else in the first locale it has, else null. */
  public String retrieveValueForLocaleOrFirstAvailable(Locale locale) {
    String value = values.get(locale);
    // A locale mapped to a null text counts as missing, and the fallback skips null texts. With
    // {fr=null, de="Hallo"}, asking for fr gives "Hallo".
    return value != null ? value : values.values().stream().filter(Objects::nonNull).findFirst().orElse(null);
  }

  /** The text in the user's locale, else in the site's primary one, else in the first it has. */
  public String retrieveValueForUserLocaleOrPrimary(Locale userLocale, Locale primaryLocale) {
    String value = values.get(userLocale);
    // The lookup order is user locale, then primary locale, then the first non-null text.
    return value != null ? value : retrieveValueForLocaleOrFirstAvailable(primaryLocale);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocaleString && values.equals(((LocaleString) o).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
