/*
 * Handles a POST that adds one option to an existing facet of a record type. createFacetOption
 * loads the record type from RecordTypeService, finds the facet by id with FacetForm.getFacet,
 * turns the submitted form into a FacetOptionCfg with getFacetOption and adds it to that facet's
 * options. The change is stored by saving the whole record type. Lookup or permission failures are
 * logged at debug and sent to the "error" forward.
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

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateFacetOption extends BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger( CreateFacetOption.class.getName());
  
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    try
    {
      createFacetOption((FacetOptionForm) form);
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
    {
      LOG.debug("Caught exception creating facet option: " + e, e);
      return mapping.findForward("error");
    }
        
    return mapping.findForward("success");
  }
  
  void createFacetOption(FacetOptionForm f) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    RecordType recordType = (RecordType) rts.get(f.getRecordTypeId());
    
    // The facet is looked up inside the record type just loaded, so the option is added to the
    // object graph that update will save.
    FieldCfg facet = FacetForm.getFacet(recordType, f.getFacetId());
    FacetOptionCfg newFacetOption = f.getFacetOption();
    facet.getFacetOptions().add(newFacetOption);
    
    // Only the record type is saved; the new option reaches storage through its facet inside that
    // record type.
    rts.update(recordType);
  }
}
