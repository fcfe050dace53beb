package com.torneno.record.ui;

import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;

import java.util.List;

/**
 * Visibility comes from each configuration's visibility expression. For a missing or hidden
 * configured dashboard, getByUrlStub throws instead of returning null.
 */
public interface DetailViewCfgProvider {
  /**
   * Returns DetailViewCfg that has provided urlStub for RecordType.
   * Also returns predefined dashboards (Summary and Related Actions tabs)
   * Examines visibleExpr of the DetailViewCfg and throws if the requested dashboard does not exist or is not visible
   * @param recordId
   * @param urlStub
   * @return facade over the matching dashboard configuration
   */
  DetailViewCfgFacade getByUrlStub(RecordId<RecordTypeWithDetailViewCfgs> recordId, String urlStub);

  /**
   * Returns list of DetailViewCfgs
   * Not predefined dashboards (like Summary and Related Actions) are not included in result
   * Examines visibleExpr of the DetailViewCfg so that not visible tabs will be filtered out from the results
   * @param recordId
   * @return facades over the visible dashboard configurations
   */
  List<DetailViewCfgFacade> getList(RecordId<? extends RecordTypeWithDetailViewCfgs> recordId);

}
