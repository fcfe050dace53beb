/*
 * Adapts the feature toggle client to the toggles interface.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.features.FeatureToggleClient;

/** Gives the feature toggles as the feature toggle client reads them at the time of asking. */
public class FeatureTogglesProviderImpl implements FeatureTogglesProvider {
  public static final String BATCHING_UPDATES_FOR_REPLICA_FT = "ae.records-data-sync.batchingUpdatesForReplica";

  private final FeatureToggleClient featureToggleClient;

  public FeatureTogglesProviderImpl(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public FeatureToggles getFeatureToggles() {
    // The lambda asks the client each time it is called, so a returned toggles object reflects
    // toggle changes made after it was created.
    return () -> featureToggleClient.isFeatureEnabled(BATCHING_UPDATES_FOR_REPLICA_FT);
  }
}
