/*
 * Struts POST action that adds a dashboard, stored as a DetailViewCfg, to a record type. prepare
 * loads the record type and puts its current dashboard count on the form. validate checks the
 * dashboard limit and the expanded lengths of the three expressions. main appends a new dashboard
 * with a fresh random URL stub and saves the record type. Each step looks up RecordTypeService
 * from the application context, and in prepare and main any exception sends the request to the
 * "error" forward instead of propagating.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.crypto.Base64UrlSafe;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordTypeTemplate;
import com.torneno.record.persistence.RecordTypeDao;
import com.torneno.record.service.RecordTypeService;
import com.google.common.annotations.VisibleForTesting;

import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action allows you to create a new dashboard for the record.
 *
 */
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateDashboard extends BaseUpdateAction {

  private static final Logger LOG = Logger.getLogger(CreateDashboard.class.getName());

  @Override
  protected ActionForward prepare(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest request,
                                  HttpServletResponse response) {
    DashboardForm dashboardForm = (DashboardForm) form;
    RecordTypeService recordTypeService = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    try {
      prepareForm(dashboardForm, recordTypeService);
    } catch (Exception e) {
      // Any failure to load the record type, including an unknown id, ends on "error" instead of
      // the prepare page.
      return mapping.findForward("error");
    }
    return mapping.findForward("prepare");
  }

  void prepareForm(DashboardForm form, RecordTypeService recordTypeService) throws Exception {
    RecordTypeTemplate recordType = recordTypeService.get(form.getRecordTypeId(), RecordTypeDao.View.Template);
    // The form's isAllowMoreDashboards uses this count to decide whether more dashboards may be
    // added.
    form.setDashboardCount(recordType.getDetailViewCfgs().size());
  }

  @Override
  public ActionForward main(ActionMapping mapping,
                            ActionForm form,
                            HttpServletRequest request,
                            HttpServletResponse response) {
    DashboardForm dashboardForm = (DashboardForm) form;
    RecordTypeService recordTypeService = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    try {
      createDashboard(dashboardForm, recordTypeService);
    } catch (Exception e) {
      return mapping.findForward("error");
    }
    return mapping.findForward("success");
  }

  @Override
  protected ActionErrors validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, String currentStep) {
    RecordTypeService recordTypeService = (RecordTypeService) ApplicationContextHolder.getBean(RecordTypeService.class);
    return validateForm((DashboardForm) form, recordTypeService);
  }

  @VisibleForTesting
  ActionErrors validateForm(DashboardForm form, RecordTypeService recordTypeService) {
    ActionErrors errors = new ActionErrors();

    try {
      RecordTypeTemplate recordType = recordTypeService.get(form.getRecordTypeId(), RecordTypeDao.View.Template);
      // The check uses the count before the new dashboard is added. With the limit of 20, a record
      // type with 20 dashboards passes and one with 21 fails.
      if (recordType.getDetailViewCfgs().size() > DashboardForm.getCustomMaxDashboardCount()) {
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.toomanydashboards"));
      }
    } catch (Exception e) {
      // A lookup failure becomes a global error, but the expression checks below still run, so
      // field errors are reported as well.
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.unknownerror"));
    }
    // The 4000 limit applies to the length of the expression as RecordTypeForm expands it, not to
    // the raw input. Each field gets its own error key.
    if (RecordTypeForm.getExpandedExpressionLength(form.getNameExpr()) > 4000) {
      errors.add("nameExpr", new ActionError("error.savedexpressiontoolong"));
    }
    if (RecordTypeForm.getExpandedExpressionLength(form.getUiExpr()) > 4000) {
      errors.add("uiExpr", new ActionError("error.savedexpressiontoolong"));
    }
    if (RecordTypeForm.getExpandedExpressionLength(form.getVisibilityExpr()) > 4000) {
      errors.add("visibilityExpr", new ActionError("error.savedexpressiontoolong"));
    }
    return errors;
  }

  @VisibleForTesting
  void createDashboard(DashboardForm dashboardForm, RecordTypeService recordTypeService) throws Exception {
    RecordTypeTemplate recordType = recordTypeService.get(dashboardForm.getRecordTypeId(), RecordTypeDao.View.Template);
    // generate a unique url stub
    String urlstub = generateUniqueUrlStub(recordType, new SecureRandom());
    // The new dashboard goes to the end of the list, and each expression passes through
    // RecordTypeForm.safeStoreExpression before it is stored.
    recordType.getDetailViewCfgs().add(new DetailViewCfg(
        RecordTypeForm.safeStoreExpression(dashboardForm.getNameExpr()),
        RecordTypeForm.safeStoreExpression(dashboardForm.getUiExpr()),
        RecordTypeForm.safeStoreExpression(dashboardForm.getVisibilityExpr()),
        urlstub));
    // Nothing is persisted until this update. An exception here or earlier reaches main and
    // becomes the "error" forward.
    recordTypeService.update(recordType);
  }

  /** Returns a unique url stub for the given record type, using the given random. */
  @VisibleForTesting
  static String generateUniqueUrlStub(RecordTypeTemplate recordType, Random random) {
    // Each attempt draws 4 random bytes, encodes them as URL-safe Base64 and prefixes an
    // underscore. It then scans the existing stubs one by one, and the first candidate not already
    // in use is returned.
    for (int i = 0; i < 10000; i++) { // should basically never run more than once
      byte[] bytes = new byte[4];
      random.nextBytes(bytes);
      Base64UrlSafe encoder = new Base64UrlSafe();
      String stubCandidate = '_' + encoder.encode(bytes);
      boolean urlStubAlreadyExists = false;
      for (DetailViewCfg dashboard : recordType.getDetailViewCfgs()) {
        if (stubCandidate.equals(dashboard.getUrlStub())) {
          urlStubAlreadyExists = true;
          break;
        }
      }
      if (!urlStubAlreadyExists) {
        return stubCandidate;
      }
    }
    // Reached only when all 10000 candidates matched existing stubs.
    return "";
  }

  /** Generates a unique url stub for the given record type. */
  public static String generateUniqueUrlStub(RecordTypeTemplate recordType) {
    // Uses SecureRandom; the overload that takes a Random lets a caller supply a predictable
    // source.
    return generateUniqueUrlStub(recordType, new SecureRandom());
  }
}
