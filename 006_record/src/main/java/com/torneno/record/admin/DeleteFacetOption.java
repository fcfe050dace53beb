/*
 * Removes one facet option from a facet of a record type when the delete form is submitted. main
 * hands the form to deleteFacetOption. That method loads the record type through the
 * RecordTypeService bean, finds the facet and then the option by their ids, takes the option out
 * of the facet's option list and saves the whole record type with update. Only the final update
 * call sends the change to the service.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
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

public class DeleteFacetOption extends BaseUpdateAction {

    private static final Logger LOG = Logger.getLogger(DeleteFacetOption.class.getName());

    @Override
    public ActionForward main(final ActionMapping mapping,
                              final ActionForm form,
                              final HttpServletRequest request,
                              final HttpServletResponse response) {
        // Either checked exception from the service or the lookups sends the user to the "error"
        // forward, logged at debug level; a finished delete returns the "success" forward.
        try {
            deleteFacetOption((FacetOptionForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception deleting facet option: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("success");
    }

    void deleteFacetOption(FacetOptionForm form) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        // The facet and the option are looked up inside this loaded record type, so the removal
        // changes the instance that update then saves.
        RecordType recordType = rts.get(form.getRecordTypeId());
        FieldCfg facet = FacetForm.getFacet(recordType, form.getFacetId());
        FacetOptionCfg facetOption = FacetOptionForm.getFacetOption(facet, form.getFacetOptionId());
        facet.getFacetOptions().remove(facetOption);
        rts.update(recordType);
    }

}
