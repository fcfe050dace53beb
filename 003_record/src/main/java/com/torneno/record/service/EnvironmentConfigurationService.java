package com.torneno.record.service;

import java.util.Optional;

/**
 * Gets required values from the environment to provide configuration during runtime.
 */
public class EnvironmentConfigurationService {
  public static final String SUPPORTS_HIGH_VOLUME_RECORD_SYNCS_ENV_VARIABLE_KEY =
      "SUPPORTS_HIGH_VOLUME_RECORD_SYNCS";

  /**
   * Gets the value of the SUPPORTS_HIGH_VOLUME_RECORD_SYNCS env variable.
   * @return contents of the SUPPORTS_HIGH_VOLUME_RECORD_SYNCS env variable or empty if the env variable is not set
   */
  public Optional<Boolean> isHigherVolumeSyncsEnabled() {
    String doesSupportHighVolumeSyncsEnvVariable =
        System.getenv(SUPPORTS_HIGH_VOLUME_RECORD_SYNCS_ENV_VARIABLE_KEY);

    // An unset variable gives empty, so callers can tell "not configured" apart from false.
    if (doesSupportHighVolumeSyncsEnvVariable != null) {
      // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
      // that is set gives Optional of false, not empty.
      return Optional.of(Boolean.parseBoolean(doesSupportHighVolumeSyncsEnvVariable));
    }

    return Optional.empty();
  }
}
