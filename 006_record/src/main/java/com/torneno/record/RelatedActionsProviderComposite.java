/*
 * Combines several RelatedActionsProviders into one. It asks each delegate for its related actions
 * for the same record, or for the same record and dashboard stub, and returns all the results
 * gathered into one new list. Both overloads follow the same steps and differ only in which
 * delegate method they forward to.
 */
package com.torneno.record;

import com.appian.core.collections.Iterables2;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This is an aggregating RelatedActionsProvider.  It takes as a parameter a collection of other
 * delegate RelatedActionsProviders and aggregates all of their results into one.
 *
 */
public class RelatedActionsProviderComposite implements RelatedActionsProvider {
  private final Iterable<RelatedActionsProvider> providers;

  /**
   * Rejects a null iterable or any null element up front, with NullPointerException or
   * IllegalArgumentException, so later calls never reach a null delegate. The iterable itself is
   * kept rather than copied and is walked afresh on each call.
   */
  public RelatedActionsProviderComposite(Iterable<RelatedActionsProvider> providers) {
    Preconditions.checkNotNull(providers);
    Preconditions.checkArgument(!Iterables.any(providers, Predicates.isNull()));
    this.providers = providers;
  }

  public List<RelatedAction> getRelatedActions(final RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId) {
    Function<RelatedActionsProvider, List<RelatedAction>> selectRelatedActions = new Function<RelatedActionsProvider, List<RelatedAction>>() {
      public List<RelatedAction> apply(RelatedActionsProvider input) {
        return input.getRelatedActions(recordId);
      }
    };
    // Lists.newArrayList copies the gathered actions into a new mutable list that is separate from
    // every delegate's list.
    Iterable<RelatedAction> actions = Iterables2.selectMany(providers, selectRelatedActions);
    return Lists.newArrayList(actions);
  }
  
  public List<RelatedAction> getRelatedActions(final RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, final String dashboardUrlStub) {
    Function<RelatedActionsProvider, List<RelatedAction>> selectRelatedActions = new Function<RelatedActionsProvider, List<RelatedAction>>() {
      public List<RelatedAction> apply(RelatedActionsProvider input) {
        return input.getRelatedActions(recordId, dashboardUrlStub);
      }
    };
    Iterable<RelatedAction> actions = Iterables2.selectMany(providers, selectRelatedActions);
    return Lists.newArrayList(actions);  
  }
}
