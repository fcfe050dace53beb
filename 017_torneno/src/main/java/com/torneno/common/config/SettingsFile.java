/*
 * Loads one properties resource from the classpath when the class is first used and serves trimmed
 * values from it for the rest of the program's life; later edits to the file are not read.
 */
package com.torneno.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's settings file, records.properties on the classpath, read once. A missing file
 * means no settings, so every reader falls back to its default.
 */
public final class SettingsFile {
  public static final String RESOURCE = "records.properties";
  /**
   * This runs during class initialisation, so a read error escapes as ExceptionInInitializerError
   * on first use, and later uses of the class fail as well.
   */
  private static final Properties SETTINGS = load();

  private SettingsFile() {
  }

  /** The value of the key, trimmed, or null when the file does not set it. */
  public static String get(String key) {
    String value = SETTINGS.getProperty(key);
    return value == null ? null : value.trim();
  }

  private static Properties load() {
    Properties properties = new Properties();
    try (InputStream in = SettingsFile.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + RESOURCE, e);
    }
    return properties;
  }
}
