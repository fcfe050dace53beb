/*
 * Record id bound to the detail-view-configs record type, built by copying.
 */
package com.torneno.record.domain;

public class RecordIdWithDetailViewCfgs extends RecordIdImpl<RecordTypeWithDetailViewCfgs> {

  public RecordIdWithDetailViewCfgs(RecordId<RecordTypeWithDetailViewCfgs> copy) {
    super(copy);
  }

}
