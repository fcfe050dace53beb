/*
 * Record id bound to the related-actions-and-detail-view-configs record type, built only by
 * copying an existing id of that type.
 */
package com.torneno.record.domain;

public class RecordIdWithRelatedActionsAndDetailViewCfgs extends RecordIdImpl<RecordTypeWithRelatedActionsAndDetailViewCfgs> implements RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> {

  public RecordIdWithRelatedActionsAndDetailViewCfgs(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> copy) {
    super(copy);
  }

}
