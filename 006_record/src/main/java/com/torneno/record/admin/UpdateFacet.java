/*
 * Lets an administrator edit the settings of one facet of a record type, in two passes. prepare
 * loads the record type through the RecordTypeService bean, finds the facet by id and fills the
 * FacetForm, so the edit page shows the current values. main takes the submitted form and finds
 * the same facet in a newly loaded record type. It copies the edited values onto that facet and
 * saves the whole record type. The annotation limits this action to POST.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(value = SupportedHttpMethods.Method.POST)
public class UpdateFacet extends BaseUpdateAction {

    private static final Logger LOG = Logger.getLogger(UpdateFacet.class.getName());

    @Override
    protected ActionForward prepare(final ActionMapping mapping,
                                    final ActionForm form,
                                    final HttpServletRequest request,
                                    final HttpServletResponse response) {
        try {
            // A lookup or privilege failure leads to "error"; otherwise the "prepare" forward
            // shows the edit page with the filled form.
            prepareFacet((FacetForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception loading facet for edit: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("prepare");
    }

    void prepareFacet(FacetForm form) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        RecordType recordType = rts.get(form.getRecordTypeId());
        FieldCfg selectedFacet = FacetForm.getFacet(recordType, form.getFacetId());
        form.setRecordTypeId(form.getRecordTypeId());
        form.loadFromFacet(selectedFacet);
    }

    @Override
    public ActionForward main(final ActionMapping mapping,
                              final ActionForm form,
                              final HttpServletRequest request,
                              final HttpServletResponse response) {
        try {
            updateFacet((FacetForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception updating facet: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("success");
    }

    /**
     * The record type is loaded again here instead of being kept from prepare. Only the name,
     * order index, label expression and source reference are written.
     */
    void updateFacet(FacetForm form) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        RecordType recordType = rts.get(form.getRecordTypeId());
        FieldCfg selectedFacet = FacetForm.getFacet(recordType, form.getFacetId());
        // The name is trimmed before it is saved, so " Status " is stored as "Status".
        selectedFacet.setName(form.getName().trim());
        selectedFacet.setFacetOrderIndex(form.getOrderIndex());
        // The label expression is stored through safeStoreExpression, while loadFromFacet showed
        // it through safeRetrieveExpression.
        selectedFacet.setFacetLabelExpr(RecordTypeForm.safeStoreExpression(form.getLabelExpr()));
        selectedFacet.setSourceRef(form.getRecordField());
        rts.update(recordType);
    }
}
