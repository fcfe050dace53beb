/*
 * Handles a POST that adds a new facet to a record type, together with its first option.
 * createFacet loads the record type from RecordTypeService, builds a FieldCfg from the FacetForm
 * with fixed facet settings, and builds the first FacetOptionCfg by filling a FacetOptionForm from
 * the facet form's initial-option fields. It then attaches the facet to the record type's field
 * configurations and saves the type with one update, so the facet and its option are stored
 * together. Lookup or permission failures are logged at debug and mapped to the "error" forward.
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

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

/*
 * NOTE: This action also creates the initial option of the new facet.
 */
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateFacet extends BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger( CreateFacet.class.getName());
  
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    try
    {
      createFacet((FacetForm) form);
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
    {
      LOG.debug("Caught exception creating facet: " + e, e);
      return mapping.findForward("error");
    }
        
    return mapping.findForward("success");
  }
  
  void createFacet(FacetForm f) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    RecordType recordType = (RecordType) rts.get(f.getRecordTypeId());
    
    Set<FieldCfg> facets = recordType.getFieldCfgs();
    
    // The name and record field are trimmed, so leading or trailing spaces typed in the form are
    // never stored.
    FieldCfg facet = new FieldCfg();
    facet.setName(f.getName().trim());
    facet.setFacetOrderIndex(f.getOrderIndex());
    facet.setFacetLabelExpr(RecordTypeForm.safeStoreExpression(f.getLabelExpr()));
    facet.setSourceRef(f.getRecordField().trim());
    // Every facet created here is exclusive and of type CUSTOM_BUCKETS_CLOSED, whatever the form
    // holds; only name, order, label and source come from the user.
    facet.setExclusiveFacet(true);
    facet.setFacet(true);
    facet.setFacetType(FieldCfg.FacetType.CUSTOM_BUCKETS_CLOSED);
    // The back reference to the owning record type is set before the facet joins the set below.
    facet.setRecordType(recordType);
    
    // Create the initial option
    FacetOptionForm optionForm = new FacetOptionForm();
    // The FacetOptionForm is used only as a builder, so the first option is produced by the same
    // getFacetOption conversion that CreateFacetOption uses for later options.
    optionForm.setOptionLabelExpr(f.getInitialOptionLabelExpr());
    optionForm.setOperator(f.getInitialOperator());
    optionForm.setValue1(f.getInitialValue1());
    optionForm.setValue2(f.getInitialValue2());
    FacetOptionCfg facetOption = optionForm.getFacetOption();
    facet.getFacetOptions().add(facetOption);
    
    facets.add(facet);
    
    rts.update(recordType);
  }
}
