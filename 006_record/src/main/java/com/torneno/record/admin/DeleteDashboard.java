/*
 * Struts POST action that removes one dashboard, chosen by the form's id, from a record type and
 * saves the change. main resolves the record type service and the requesting user's name.
 * deleteDashboard then loads the record type, removes the first dashboard with a matching id,
 * persists the change and logs who deleted what. Any exception leads to the "error" forward. A
 * missing id is not an error: it ends on "success" after a debug log.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action allows you to delete a dashboard on the record.
 *
 */
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class DeleteDashboard extends BaseUpdateAction {

  private static final Logger LOG = Logger.getLogger(DeleteDashboard.class.getName());

  @Override
  public ActionForward main(ActionMapping mapping,
                            ActionForm form,
                            HttpServletRequest request,
                            HttpServletResponse response) {
    DashboardForm dashboardForm = (DashboardForm) form;
    RecordTypeService recordTypeService = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    // The user name from the request's service context is used only in the info log.
    ServiceContext serviceContext = WebServiceContextFactory.getServiceContext(request);
    try {
      deleteDashboard(dashboardForm, recordTypeService, serviceContext.getName());
    } catch (Exception e) {
      return mapping.findForward("error");
    }
    return mapping.findForward("success");
  }

  void deleteDashboard(DashboardForm form, RecordTypeService recordTypeService, String deletingUsername) throws Exception {
    RecordTypeTemplate recordType = recordTypeService.get(form.getRecordTypeId(), RecordTypeDao.View.Template);

    Long idToDelete = form.getId();

    DetailViewCfg dashboardToDelete = null;
    int indexToDelete = -1;

    List<DetailViewCfg> dashboards = recordType.getDetailViewCfgs();

    for (int i = 0; i < dashboards.size(); i++) {
      // idToDelete is the receiver here, so a null form id with a non-empty list throws
      // NullPointerException, which main turns into the "error" forward.
      if (idToDelete.equals(dashboards.get(i).getId())) {
        dashboardToDelete = dashboards.get(i);
        // Removing inside the index loop works only because the method returns right after. If the
        // loop continued, it would skip the element that shifts into position i.
        dashboards.remove(i);
        indexToDelete = i;

        // The record type is saved only when a match was removed, so an unknown id leaves storage
        // untouched.
        recordTypeService.update(recordType);

        if (LOG.isInfoEnabled()) {
          // The log reads the fields of the removed dashboard captured above, since that dashboard
          // is no longer in the list.
          LOG.info(
            "The user [" + deletingUsername
            + "] deleted a dashboard for the record type [" + recordType.getName()
            + "], dashboard index: [" + indexToDelete
            + "], dashboard url stub: [" + dashboardToDelete.getUrlStub()
            + "], dashboard name expression: [" + dashboardToDelete.getNameExpr() + "]");
        }
        return;
      }
    }

    // Reached when no dashboard matches; main still forwards to "success".
    LOG.debug("The dashboard could not be deleted because it does not exist. [dashboard id= "+idToDelete+"]");
  }
}
