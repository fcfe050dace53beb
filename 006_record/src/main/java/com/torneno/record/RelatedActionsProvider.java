package com.torneno.record;

import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Contract representing something that provides the contextually appropriate RelatedActions 
 * given a record to be viewed.
 *
 */
public interface RelatedActionsProvider {

	/**
   * Fetches and returns the set of {@link RelatedAction}s that are applicable in the context 
   * of a specified {@link RecordId} returning an empty list if none are available. The 
   * RecordId defines the context of the Related Actions.  
   * 
   * @param recordId the identifier for the record that serves as the related action's context
	 */
	public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId);

	/**
   * Fetches and returns the set of {@link RelatedAction}s that are applicable in the context 
   * of a specified {@link RecordId} returning an empty list if none are available. The 
   * RecordId defines the context of the Related Actions.  
   * 
   * @param recordId the identifier for the record that serves as the related action's context
   * @param dashboardUrlStub the url stub of the dashboard to use as context
   * @return RelatedActions related to the dashboard
	 */
	public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub);


	/**
	 * A no-op RelatedActionsProvider that always returns an empty list.
	 * 
	 * The {@code recordId} will be ignored.
	 */
	final RelatedActionsProvider NoRelatedActionsProvider = new RelatedActionsProvider() {
  	// Both overloads ignore every argument, null included, and return an immutable empty list.
  	// Callers cannot add to it.
  	public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId) {
  		return ImmutableList.of();
  	}

    // The dashboard stub is ignored as well, so a dashboard never contributes actions here.
    public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub) {
      return ImmutableList.of();
    }
	};
}
