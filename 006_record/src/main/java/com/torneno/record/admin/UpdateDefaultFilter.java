/*
 * Edits one of a record type's default filters, which are picked out by hash code rather than by
 * id. The annotation limits this action to POST. prepare loads the record type and copies the
 * chosen filter into a DefaultFilterForm for the edit page. main builds a new filter from the
 * submitted field, operator and value expression and saves it. The edit removes the old filter
 * from the record type's list and appends the new one, so the edited filter ends up at the end of
 * the list.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.query.Filter;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordType;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(value = SupportedHttpMethods.Method.POST)
public class UpdateDefaultFilter extends BaseUpdateAction {

    private static final Logger LOG = Logger.getLogger(UpdateDefaultFilter.class.getName());

    @Override
    protected ActionForward prepare(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            prepareDefaultFilter((DefaultFilterForm) form);
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception loading default filter for edit: " + e, e);
            return mapping.findForward("error");
        }
        return mapping.findForward("prepare");
    }

    /**
     * The form arrives with recordTypeId and filterHashCode set. The default filter matching that
     * hash code is copied into the form by loadFromFilter.
     */
    void prepareDefaultFilter(DefaultFilterForm dff) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        RecordType recordType = rts.get(dff.getRecordTypeId());
        @SuppressWarnings("unchecked")
        Filter<TypedValue> selectedFilter = DefaultFilterForm.getFilterByHashCode(recordType.getDefaultFilters(), dff.getFilterHashCode());
        dff.setRecordTypeId(dff.getRecordTypeId());
        dff.loadFromFilter(selectedFilter);
    }

    @Override
    public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // The success forward is returned inside the try, so it is reached only when the update
        // finished without a checked exception.
        try {
            updateDefaultFilter((DefaultFilterForm) form);
            return mapping.findForward("success");
        } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
            LOG.debug("Caught exception updating default filter: " + e, e);
            return mapping.findForward("error");
        }
    }

    @SuppressWarnings("unchecked")
    void updateDefaultFilter(DefaultFilterForm dff) throws ObjectNotFoundException, InsufficientPrivilegesException {
        ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
        RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
        RecordType recordType = rts.get(dff.getRecordTypeId());
        List<Filter<TypedValue>> filters = recordType.getDefaultFilters();
        // The old filter is found by the hash code the form carries, and remove then deletes it
        // from the list using equals.
        Filter filter = DefaultFilterForm.getFilterByHashCode(filters, dff.getFilterHashCode());
        filters.remove(filter);
        // The replacement combines three inputs: the submitted field name, the operator resolved
        // from its string by FilterOperator.get, and the value expression passed through
        // safeStoreExpression. List.add places it at the end of the list.
        filters.add(TypedValueQuery.TypedValueBuilder.FilterOpExpr.filter(dff.getField(), FilterOperator.get(dff.getOperator()), RecordTypeForm.safeStoreExpression(dff.getValueExpression())));
        rts.update(recordType);
    }

}
