/*
 * POST-only Struts action for editing one dashboard's name, UI and visibility expressions. prepare
 * fills the DashboardForm from the stored dashboard and turns its expressions into readable text.
 * validate rejects any expression whose longest form exceeds 4000 characters, and main converts
 * the edited text back to stored form and saves the record type. Dashboards are found by matching
 * the form's id against the ids of the record type's detail views.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class UpdateDashboard extends BaseUpdateAction {
  
  protected ActionForward prepare(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r) {
    DashboardForm df = (DashboardForm) f;
    RecordTypeService rts = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    // Any exception while loading, such as a missing record type, sends the user to the "error"
    // forward instead of the prepare page.
    try {
      prepareForm(df, rts);
    }
    catch (Exception e) {
      return m.findForward("error");
    }
    return m.findForward("prepare");
  }

  void prepareForm(DashboardForm f, RecordTypeService rts) throws Exception {
    RecordTypeTemplate recordType = rts.get(f.getRecordTypeId(), RecordTypeDao.View.Template);

    Long idToUpdate = f.getId();

    // The loop does not stop at a match, so if several dashboards shared the id the last one would
    // fill the form; with no match, the form's expressions are left as they were.
    for (DetailViewCfg dashboard : recordType.getDetailViewCfgs()) {
      if (dashboard.getId().equals(idToUpdate)) {
        
        f.setNameExpr(RecordTypeForm.safeRetrieveExpression(dashboard.getNameExpr()));
        f.setUiExpr(RecordTypeForm.safeRetrieveExpression(dashboard.getUiExpr()));
        f.setVisibilityExpr(RecordTypeForm.safeRetrieveExpression(dashboard.getVisibilityExpr()));
        
      }
    }
  }
  
  protected ActionErrors validate(ActionMapping m, ActionForm f, HttpServletRequest q, String currentStep) {
    return validateForm((DashboardForm)f);
  }
  
  @VisibleForTesting
  ActionErrors validateForm(DashboardForm f) {
    ActionErrors errors = new ActionErrors();

    // Checked against the longer of the stored and readable forms, so a name expression of 3990
    // characters whose stored form grows to 4010 is rejected; each field gets its own error, so
    // all three can fail at once.
    if (RecordTypeForm.getExpandedExpressionLength(f.getNameExpr()) > 4000) {
      errors.add("nameExpr", new ActionError("error.savedexpressiontoolong"));
    }

    if (RecordTypeForm.getExpandedExpressionLength(f.getUiExpr()) > 4000) {
      errors.add("uiExpr", new ActionError("error.savedexpressiontoolong"));
    }

    if (RecordTypeForm.getExpandedExpressionLength(f.getVisibilityExpr()) > 4000) {
      errors.add("visibilityExpr", new ActionError("error.savedexpressiontoolong"));
    }

    return(errors);
  }

  
  public ActionForward main(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r) {
    DashboardForm df = (DashboardForm) f;
    RecordTypeService rts = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    // Any exception, including the NullPointerException that a null form id causes in
    // updateDashboard, leads to the "error" forward.
    try {
      updateDashboard(df, rts);
    }
    catch (Exception e) {
      return m.findForward("error");
    }
    return m.findForward("success");
  }
  
  void updateDashboard(DashboardForm f, RecordTypeService rts) throws Exception {
    RecordTypeTemplate recordType = rts.get(f.getRecordTypeId(), RecordTypeDao.View.Template);
    
    Long idToUpdate = f.getId();

    List<DetailViewCfg> dashboards = recordType.getDetailViewCfgs();
    for (int i=0; i < dashboards.size(); i++) {
      if (idToUpdate.equals(dashboards.get(i).getId())) {
        // Expressions go back to stored form before saving, and the break leaves any later
        // dashboard with the same id untouched.
        dashboards.get(i).setNameExpr(RecordTypeForm.safeStoreExpression(f.getNameExpr()));
        dashboards.get(i).setUiExpr(RecordTypeForm.safeStoreExpression(f.getUiExpr()));
        dashboards.get(i).setVisibilityExpr(RecordTypeForm.safeStoreExpression(f.getVisibilityExpr()));
        break;
      }
    }
    rts.update(recordType);
  }

}
