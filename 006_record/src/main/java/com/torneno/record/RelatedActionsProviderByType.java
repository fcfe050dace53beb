package com.torneno.record;

import com.torneno.record.data.RecordService;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Contract for Service objects that provide RelatedActions by obtaining the right
 * {@link RelatedActionsProvider} for a given record type.
 *
 */
public interface RelatedActionsProviderByType {
	public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId);

	/**
	 * Default implementation of RelatedActionsProviderByType. This implementation obtains a
	 * RelatedActionsProvider for the record's type from the factory and returns the related
	 * actions from that provider.
	 * 
	 */
	public class RelatedActionsProviderByTypeImpl implements RelatedActionsProviderByType {
    /**
     * This class is the key for the begin/end pair recorded in FeatureContext.
     */
    private static final Class FEATURE_CONTEXT_CLASS = RelatedActionsProviderByTypeImpl.class;
	  private final RecordService recordService;
	  private final RelatedActionsProviderFactory rapf;
	  
    public RelatedActionsProviderByTypeImpl(
        RecordService rs,
        RelatedActionsProviderFactory rapf) {
      recordService = Preconditions.checkNotNull(rs, "Null RecordService");
      this.rapf = Preconditions.checkNotNull(rapf, "Null RelatedActionsProviderFactory");
    }
	  
		public List<RelatedAction> getRelatedActions(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId) {
      // endMethod sits in finally, so every begin is matched even when the null check or the
      // provider throws.
      FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getRelatedActions");
      try {
  	    Preconditions.checkNotNull(recordId, "recordId");
  	    RecordTypeWithRelatedActionCfgs recordType = recordId.getRecordType();
        // The provider is looked up on every call from the record's own type. Its list is returned
        // without being wrapped.
        RelatedActionsProvider rap = rapf.getRelatedActionsProvider(recordService, recordType);
        return rap.getRelatedActions(recordId);
      }
      finally {
        FeatureContext.endMethod();
      }
		}
	}
}
