/*
 * Declares a provider of feature toggles. The nested interface has a single method, so a lambda
 * can implement it.
 */
package com.torneno.core.expr.portable.environment;

/** Gives the feature toggles that the evaluation environment runs with. */
public interface FeatureTogglesProvider {
  FeatureToggles getFeatureToggles();

  /** The toggles that the record write path reads. */
  interface FeatureToggles {
    /** Whether replica updates after a write are sent in batches. */
    boolean isBatchingUpdatesForReplicaEnabled();
  }
}
