/*
 * Hands out a new replica load context builder on each create() call. Every builder shares the
 * feature toggle client given at construction, which it uses to fill in feature switches that were
 * left unset.
 */
package com.torneno.record.data.recordloaders;

import com.torneno.features.FeatureToggleClient;

public class ReplicaLoadContextBuilderFactoryImpl implements ReplicaLoadContextBuilderFactory {

  private FeatureToggleClient featureToggleClient;

  public ReplicaLoadContextBuilderFactoryImpl(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public ReplicaLoadContext.ReplicaLoadContextBuilder create() {
    return new ReplicaLoadContextImpl.ReplicaLoadContextBuilderImpl(featureToggleClient);
  }
}
