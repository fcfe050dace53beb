/*
 * Answers feature questions by checking the settings file first and then falling back to defaults
 * taken from the toggle definitions. The settings file is read on every call, while the defaults
 * map is built once, on first need, and then reused.
 */
package com.torneno.features;

import com.torneno.common.config.SettingsFile;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Tells whether a feature is on: the settings file's value for the toggle's name ("true" or
 * "false"); else the default of the toggle's definition; else off.
 */
public class FeatureToggleClient {
  private final Supplier<? extends Collection<FeatureToggleDefinition>> definitions;
  /**
   * volatile makes the filled map visible to other threads. Two first callers may each build a
   * map, and the later assignment wins.
   */
  private volatile Map<String, Boolean> defaults;

  public FeatureToggleClient(Collection<FeatureToggleDefinition> definitions) {
    // The collection is captured by reference, so changes made to it before the first question are
    // seen.
    this(() -> definitions);
  }

  /** The definitions are read on the first question, so they may be beans made after this one. */
  public FeatureToggleClient(Supplier<? extends Collection<FeatureToggleDefinition>> definitions) {
    this.definitions = definitions;
  }

  public boolean isFeatureEnabled(String name) {
    String value = SettingsFile.get(name);
    // An empty value counts as unset. Any value other than "true" in any case means off, so "yes"
    // turns the feature off.
    if (value != null && !value.isEmpty()) {
      return Boolean.parseBoolean(value);
    }
    // Names that have no definition are off.
    return getDefaults().getOrDefault(name, false);
  }

  private Map<String, Boolean> getDefaults() {
    Map<String, Boolean> result = defaults;
    // The map is filled in a local variable and assigned only when complete, so readers never see
    // a half-filled map.
    if (result == null) {
      result = new HashMap<>();
      Collection<FeatureToggleDefinition> all = definitions.get();
      // Null definitions give empty defaults; for duplicate names the last definition wins.
      if (all != null) {
        for (FeatureToggleDefinition definition : all) {
          result.put(definition.getName(), definition.getDefaultValue());
        }
      }
      defaults = result;
    }
    return result;
  }
}
