/*
 * Immutable pair of a toggle name and its default. Two definitions are equal only when both the
 * name and the default agree, so two definitions of one name with different defaults are distinct.
 */
package com.torneno.features.internal;

import java.util.Objects;

/** Declares a feature toggle and its value when the settings file does not set it. */
public final class FeatureToggleDefinition {
  private final String name;
  private final boolean defaultValue;

  public FeatureToggleDefinition(String name, boolean defaultValue) {
    // A null name fails here, so definitions never add a null key to the defaults map.
    this.name = Objects.requireNonNull(name);
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public boolean getDefaultValue() {
    return defaultValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FeatureToggleDefinition && name.equals(((FeatureToggleDefinition) o).name)
        && defaultValue == ((FeatureToggleDefinition) o).defaultValue;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, defaultValue);
  }

  @Override
  public String toString() {
    // Prints as name=default, such as "newSearch=false".
    return name + "=" + defaultValue;
  }
}
