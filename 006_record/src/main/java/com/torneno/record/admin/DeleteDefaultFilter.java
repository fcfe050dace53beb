/*
 * Handles a POST that removes one default filter from a record type. deleteDefaultFilter loads the
 * record type from RecordTypeService, finds the filter whose hash code matches the one carried in
 * the DefaultFilterForm, removes it from the type's default filter list and saves the type. Lookup
 * or permission failures are logged at debug and sent to the "error" forward.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.query.Filter;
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

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class DeleteDefaultFilter extends BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger( DeleteDefaultFilter.class.getName());
  
  @SuppressWarnings("unchecked")
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    try
    {
      deleteDefaultFilter((DefaultFilterForm) form);
      return mapping.findForward("success");
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
    {
      LOG.debug("Caught exception deleting default filter: " + e, e);
      return mapping.findForward("error");
    }
  }
  
  void deleteDefaultFilter(DefaultFilterForm dff) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    RecordType recordType = (RecordType) rts.get(dff.getRecordTypeId());
    
    List<Filter<TypedValue>> filters = recordType.getDefaultFilters();
    // The hash code comes from DefaultFilterForm.loadFromFilter, so the match depends on the
    // filter's hashCode being unchanged since the form was filled.
    Filter filter = DefaultFilterForm.getFilterByHashCode(filters, dff.getFilterHashCode());
    
    // When no filter matches, the miss is logged at error level with the whole list, nothing is
    // saved, and main still returns the "success" forward.
    if (filter == null) {
      LOG.error("Could not find filter " + dff.getFilterHashCode() + " in list " + filters);
    } else {
      // remove takes out the first element equal to the found filter, and the type is saved only
      // on this branch.
      filters.remove(filter);
      rts.update(recordType);
    }
  }
}
