/*
 * Handles a POST that removes a facet from a record type. deleteFacet loads the record type from
 * RecordTypeService, finds the facet by id with FacetForm.getFacet, removes it from the type's
 * field configuration set, and saves the type so the removal reaches storage. Lookup or permission
 * failures are logged at debug and sent to the "error" forward.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.FieldCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.service.RecordTypeService;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class DeleteFacet extends BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger( DeleteFacet.class.getName());
  
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    try
    {
      deleteFacet((FacetForm) form);
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
    {
      LOG.debug("Caught exception deleting facet: " + e, e);
      return mapping.findForward("error");
    }
        
    return mapping.findForward("success");
  }
  
  void deleteFacet(FacetForm f) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    RecordType recordType = (RecordType) rts.get(f.getRecordTypeId());
    
    Set<FieldCfg> facets = recordType.getFieldCfgs();
    // The facet is found by id in the record type just loaded, so the object removed is the
    // instance held in this type's own set.
    FieldCfg facet = FacetForm.getFacet(recordType, f.getFacetId());
    facets.remove(facet);
    
    // The record type is saved whether or not remove actually changed the set.
    rts.update(recordType);
  }
}
