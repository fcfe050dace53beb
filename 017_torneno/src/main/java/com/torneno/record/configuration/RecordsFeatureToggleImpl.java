/*
 * Implements the records toggle by asking the feature toggle client about one fixed key on every
 * call, so each check reflects the client's current answer.
 */
package com.torneno.record.configuration;

import com.torneno.features.FeatureToggleClient;

/** Answers the records feature toggles from the feature toggle client. */
public class RecordsFeatureToggleImpl implements RecordsFeatureToggle {
  public static final String HANDLE_CONCURRENT_LOAD_AND_RYOW_FT = "ae.records-data-sync.handleConcurrentLoadAndRyow";

  private final FeatureToggleClient featureToggleClient;

  public RecordsFeatureToggleImpl(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public boolean isHandleConcurrentLoadAndRyowEnabled() {
    // Nothing is cached, so repeated calls may return different answers if the client's state
    // changes.
    return featureToggleClient.isFeatureEnabled(HANDLE_CONCURRENT_LOAD_AND_RYOW_FT);
  }
}
