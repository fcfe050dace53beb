/*
 * Struts action that moves one dashboard of a record type one place up or down in its ordered list
 * of detail views and then saves the record type.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReorderDashboard extends BaseUpdateAction {
  private static final Logger LOG = Logger.getLogger(ReorderDashboard.class.getName());
  
  public ActionForward main(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r) {
    // Only a missing object or missing privileges leads to the "error" forward; the
    // IllegalStateException for a bad direction is not caught here.
    try {
      reorderDashboard((DashboardForm)f);
    }
    catch(ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Caught exception reordering dashboards: " + e, e);
      return m.findForward("error");
    }
    
    return m.findForward("success");
  }
  
  void reorderDashboard(DashboardForm f) throws ObjectNotFoundException, InsufficientPrivilegesException {
    // The direction must be exactly 1 or -1, so a move never skips more than one place.
    if (f.getDirection() != 1L && f.getDirection() != -1L) {
      throw new IllegalStateException("Direction must be 1 or -1.");
    }
    
    RecordTypeService rts = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    RecordTypeTemplate recordType = rts.get(f.getRecordTypeId(), RecordTypeDao.View.Template);

    DetailViewCfg dashboard = DashboardForm.getDashboard(recordType, f.getId());

    List<DetailViewCfg> allDashboards = recordType.getDetailViewCfgs();
    int dashboardIndex = DashboardForm.getDashboardIndex(recordType, dashboard.getId());
    // The sum is computed as a long from the direction and then narrowed back to an int index.
    int newIndex = new Long(dashboardIndex + f.getDirection()).intValue();
    // A move that would land before index 0 or past the end is ignored and nothing is saved. Example:
    // index 1 with -1 gives 0 and moves, while index 0 with -1 gives -1 and is ignored.
    if (newIndex >= 0 && newIndex < allDashboards.size()) {
      // Removing first shifts later items down, so inserting at newIndex swaps the two neighbours:
      // for [A, B, C] with B moved by 1, removal gives [A, C] and insertion at 2 gives [A, C, B].
      allDashboards.remove(dashboardIndex);
      allDashboards.add(newIndex, dashboard);

      rts.update(recordType);
    }
  }
}
