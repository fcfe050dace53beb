/*
 * Typed readers over the settings file for subclasses. Each getter builds "prefix.key", treats an
 * unset or empty value as the default, and parses the rest; a malformed number either falls back
 * to the default or throws, depending on the constructor flag.
 */
package com.torneno.common.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the configurations read from the settings file ({@link SettingsFile}). Each key is read
 * as "prefix.key", for example "conf.recordsSync.batchSize"; when it is not set, the caller's
 * default is used.
 */
public abstract class AbstractConfiguration {
  private final String prefix;
  private final boolean defaultOnBadValue;

  /**
   * @param prefix the keys' common prefix, such as "conf.recordsSync"
   * @param defaultOnBadValue true to use the default when a value cannot be parsed, false to throw
   */
  protected AbstractConfiguration(String prefix, boolean defaultOnBadValue) {
    this.prefix = prefix;
    this.defaultOnBadValue = defaultOnBadValue;
  }

  protected String getString(String key, String defaultValue) {
    String value = SettingsFile.get(prefix + "." + key);
    // Because SettingsFile trims values, a key set to only spaces arrives empty and yields the
    // default.
    return value == null || value.isEmpty() ? defaultValue : value;
  }

  protected int getInt(String key, int defaultValue) {
    String value = getString(key, null);
    // Example: with prefix "conf.recordsSync", "batchSize=abc" makes Integer.valueOf throw, which
    // gives either the default or an IllegalStateException naming "conf.recordsSync.batchSize".
    return value == null ? defaultValue : parse(key, value, defaultValue, Integer::valueOf);
  }

  protected long getLong(String key, long defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : parse(key, value, defaultValue, Long::valueOf);
  }

  protected double getDouble(String key, double defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : parse(key, value, defaultValue, Double::valueOf);
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    // This never fails: any text other than "true", in any letter case, reads as false, so the
    // bad-value flag does not apply here.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** A comma-separated list of values, trimmed, empty ones left out. */
  protected Set<String> getSet(String key, Set<String> defaultValue) {
    String value = getString(key, null);
    if (value == null) {
      return defaultValue;
    }
    // Example: " a, ,b,a " gives [a, b] in first-seen order; a value of only commas gives an empty
    // set, not the default.
    Set<String> values = new LinkedHashSet<>();
    for (String part : value.split(",")) {
      if (!part.trim().isEmpty()) {
        values.add(part.trim());
      }
    }
    return Collections.unmodifiableSet(values);
  }

  /**
   * Catches only NumberFormatException, which all three numeric parsers throw on malformed text.
   */
  private <T> T parse(String key, String value, T defaultValue, java.util.function.Function<String, T> parser) {
    try {
      return parser.apply(value);
    } catch (NumberFormatException e) {
      if (defaultOnBadValue) {
        return defaultValue;
      }
      throw new IllegalStateException("Bad value for " + prefix + "." + key + ": " + value, e);
    }
  }
}
