/*
 * Removes one related action from a record type and saves the record type. The annotation limits
 * this action to POST. main passes the RelatedActionForm to deleteRelatedAction. That method loads
 * the record type by the form's recordTypeId and finds the entry whose id matches relatedActionId
 * through RelatedActionForm.getRelatedAction. It then removes that entry from the record type's
 * related action list and calls update. Checked lookup and privilege exceptions lead to the
 * "error" forward, and success leads to "success".
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.record.service.RecordTypeService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(value = SupportedHttpMethods.Method.POST)
public class DeleteRelatedAction extends BaseUpdateAction {

    private static final Logger LOG = Logger.getLogger(DeleteRelatedAction.class.getName());

    @Override
    public ActionForward main(final ActionMapping mapping,
                              final ActionForm form,
                              final HttpServletRequest request,
                              final HttpServletResponse response) {
        try {
            deleteRelatedAction((RelatedActionForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception deleting related action: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("success");
    }

    void deleteRelatedAction(RelatedActionForm form) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        RecordType recordType = rts.get(form.getRecordTypeId());
        // The list and the entry to remove both come from the same loaded record type instance,
        // and that instance is what update receives.
        List<RelatedActionCfg> relatedActions = recordType.getRelatedActionCfgs();
        // getRelatedAction scans the record type's related actions and returns the first one whose
        // id equals the form's relatedActionId, or null when none matches.
        RelatedActionCfg relatedAction = RelatedActionForm.getRelatedAction(recordType, form.getRelatedActionId());
        relatedActions.remove(relatedAction);
        rts.update(recordType);
    }
}
