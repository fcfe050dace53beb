/*
 * Deletes a whole record type, chosen by the id posted in a RecordTypeForm. The annotation limits
 * this action to POST. main calls deleteRecordType, which reads the id from the form, gets the
 * RecordTypeService bean from the Spring context and asks it to delete that id. A lookup or
 * privilege exception from the service leads to the "error" forward; a completed delete leads to
 * "success".
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.service.RecordTypeService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(value = SupportedHttpMethods.Method.POST)
public class DeleteRecordType extends BaseUpdateAction {

    private static final Logger LOG = Logger.getLogger(DeleteRecordType.class);

    @Override
    public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Only the two checked exceptions are caught here; any other exception thrown while
        // deleting passes out of main.
        try {
            deleteRecordType((RecordTypeForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception deleting record type: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("success");
    }

    void deleteRecordType(RecordTypeForm form) throws ObjectNotFoundException, InsufficientPrivilegesException {
        Long recordTypeId = form.getId();
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        rts.delete(recordTypeId);
    }

}
