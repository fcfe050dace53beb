/*
 * Handles a POST that appends one default filter to an existing record type. main casts the
 * submitted form and calls createDefaultFilter, which loads the record type through the
 * Spring-held RecordTypeService, builds a filter from the form's field, operator and value
 * expression, adds it to the type's default filter list and saves the whole type with update. A
 * missing record type or a permission failure is logged at debug and sent to the "error" forward.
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

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateDefaultFilter extends BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger( CreateDefaultFilter.class.getName());
  
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    try
    {
      // The "success" forward is reached only when creation returns without throwing, so a failed
      // lookup or update never reports success.
      createDefaultFilter((DefaultFilterForm) form);
      return mapping.findForward("success");
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
    {
      LOG.debug("Caught exception creating default filter: " + e, e);
      return mapping.findForward("error");
    }
  }
  
  void createDefaultFilter(DefaultFilterForm dff) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    RecordType recordType = (RecordType) rts.get(dff.getRecordTypeId());
    
    List<Filter<TypedValue>> filters = recordType.getDefaultFilters();
    
    // The operator text is resolved through FilterOperator.get, and the value expression goes
    // through safeStoreExpression; DefaultFilterForm.loadFromFilter reverses this with
    // safeRetrieveExpression when the filter is shown again.
    Filter filter = TypedValueQuery.TypedValueBuilder.FilterOpExpr.filter(
            dff.getField(), 
            FilterOperator.get(dff.getOperator()), 
            RecordTypeForm.safeStoreExpression(dff.getValueExpression()));
    
    // The filter is added to the list held by the loaded record type, so it is stored only through
    // the update call that follows.
    filters.add(filter);
    
    rts.update(recordType);
  }
}
