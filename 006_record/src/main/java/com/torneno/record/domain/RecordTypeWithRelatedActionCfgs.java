/*
 * Defines a view of a record type that exposes its related action configs, either as a list or one
 * looked up by numeric id.
 */
package com.torneno.record.domain;

import java.util.List;

public interface RecordTypeWithRelatedActionCfgs extends RecordTypeWithDefaultFilters {
  public List<RelatedActionCfg> getRelatedActionCfgs();
  public RelatedActionCfg getRelatedActionCfg(long id);
}
