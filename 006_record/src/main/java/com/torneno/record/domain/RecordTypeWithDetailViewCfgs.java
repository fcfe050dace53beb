/*
 * Defines a view of a record type that exposes its detail view configs, either as a list or looked
 * up by URL stub.
 */
package com.torneno.record.domain;

import java.util.List;

public interface RecordTypeWithDetailViewCfgs extends RecordTypeWithDefaultFilters {
  public List<DetailViewCfg> getDetailViewCfgs();
  public DetailViewCfg getDetailViewCfgByUrlStub(String urlStub);
}
