/*
 * Edits one facet option of a record type over two POST phases: prepare copies the option into a
 * FacetOptionForm for display, and main writes the submitted form values back onto it and saves.
 * Both phases find the option the same way: they take the RecordTypeService bean from the Spring
 * context, load the record type by the form's id, find the facet within it and then the option
 * within that facet. A lookup that fails with ObjectNotFoundException or
 * InsufficientPrivilegesException is logged at debug level and routed to the "error" forward
 * rather than propagated.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.FacetOptionCfg;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.service.RecordTypeService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

// Accept POST, but not GETs
@SuppressWarnings("deprecation")
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class UpdateFacetOption
  extends
    BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger(UpdateFacetOption.class.getName());

  /**
   * Fills the form from the stored option and forwards to "prepare" on success, or to "error" when
   * the record type, facet or option can't be loaded.
   */
  @Override
  protected ActionForward prepare(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r)
  {
    try {
      prepareFacetOption((FacetOptionForm) f);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Caught exception loading facet option for edit: " + e, e);
      return m.findForward("error");
    }

    return m.findForward("prepare");
  }

  /**
   * Does the lookup chain and form load apart from Struts, and passes lookup failures up to
   * prepare.
   */
  void prepareFacetOption(FacetOptionForm f) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
    
    final RecordType recordType = rts.get(Long.valueOf(f.getRecordTypeId()));
    // The facet is resolved inside the loaded record type, so the option below belongs to that
    // record type's own object graph.
    final FieldCfg selectedFacet = FacetForm.getFacet(recordType, f.getFacetId());
    final FacetOptionCfg selectedFacetOption = FacetOptionForm.getFacetOption(selectedFacet, f.getFacetOptionId());
    
    // Load data into form
    f.loadFromFacetOption(selectedFacetOption);
  }

  /**
   * Forwards to "success" after saving, or to "error" when the record type, facet or option can't
   * be found or accessed.
   */
  @Override
  public ActionForward main(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r)
  {
    try {
      updateFacetOption((FacetOptionForm) f);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Caught exception updating facet option: " + e, e);
      return m.findForward("error");
    }

    return m.findForward("success");
  }

  /**
   * Repeats the lookup of prepareFacetOption rather than trusting any earlier state, because the
   * form is the only thing carried between the two requests.
   */
  void updateFacetOption(FacetOptionForm f) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = springCtx.getBean(RecordTypeService.class);

    // Retrieve the selected facet option
    final RecordType recordType = rts.get(Long.valueOf(f.getRecordTypeId()));
    final FieldCfg selectedFacet = FacetForm.getFacet(recordType, f.getFacetId());
    final FacetOptionCfg selectedFacetOption = FacetOptionForm.getFacetOption(selectedFacet, f.getFacetOptionId());

    // Load data from form into facet option
    f.updateFacetOption(selectedFacetOption);
    
    // Save the record type to the database
    rts.update(recordType);
  }
}
