/*
 * Keeps one lazily built instance per configuration class in a static concurrent map, shared by
 * the whole JVM.
 */
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The one instance of each configuration class, made with its public no-argument constructor on first use. */
public final class ConfigurationFactory {
  private static final Map<Class<?>, Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  public static <T> T getConfiguration(Class<T> configurationClass) {
    // computeIfAbsent runs the constructor at most once per class, even when threads race. If the
    // constructor throws, no entry is stored, so the next call tries again. getConstructor finds
    // only a public no-argument constructor.
    return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, c -> {
      try {
        return c.getConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create configuration " + c.getName(), e);
      }
    }));
  }
}
