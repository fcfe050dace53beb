/*
 * Handles a POST that creates a new record type. Before main runs, validate checks that the
 * requested URL stub is not already taken. main then builds the ContentService and
 * ProcessDesignService from the request's service context, and createRecordType fills a new
 * RecordType from the form: names, security, URL stub, data source, list view, default sort and
 * one default detail view. It creates the type through RecordTypeService and then stores the role
 * map under the id that create returned. Any of the five checked exceptions is logged at debug and
 * sent to the "error" forward.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.torneno.type.refs.XmlProcessModelRefAdapter;
import com.torneno.type.refs.XmlRuleRefAdapter;
import com.google.common.base.Strings;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateRecordType extends BaseUpdateAction
{
  private static final String LOG_NAME  = CreateRecordType.class.getName();
  private static final Logger LOG = Logger.getLogger(LOG_NAME);
  
  @Override
  public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
  {
    RecordTypeForm crtf = (RecordTypeForm) form;
    // The services are built from this request's context, so source lookups in createRecordType
    // run as the requesting user.
    ServiceContext sc = WebServiceContextFactory.getServiceContext(request);
    ContentService cs = ServiceLocator.getContentService(sc);
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    
    try
    {
      createRecordType(crtf, cs, pds);
    }
    catch (ObjectNotFoundException | InsufficientPrivilegesException | InvalidProcessModelException | InvalidVersionException | InvalidContentException e)
    {
      LOG.debug("Caught exception creating record type: " + e, e);
      return mapping.findForward("error");
    }
    
    return mapping.findForward("success");
  }
  
  @Override
  protected ActionErrors validate(ActionMapping mapping, ActionForm form, HttpServletRequest request, String currentStep) 
  {
    return validateForm((RecordTypeForm) form);
  }
  
  /**
   * Reports at most one error, on the "urlStub" property, when findByUrlStub returns a record type
   * or refuses access to one.
   */
  ActionErrors validateForm(RecordTypeForm f)
  {
    ActionErrors errors = new ActionErrors();
    
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
    
    // URL Stub cannot already be in use
    try
    {
      // A normal return means a record type already owns this stub; the stub is trimmed the same
      // way createRecordType trims it before storing.
      rts.findByUrlStub(f.getUrlStub().trim());
      // If we get this far, it means that that the urlStub is already in use
      errors.add("urlStub", new ActionError("error.datatype.recordtypes.duplicateUrlStub"));
    }
    catch (ObjectNotFoundException e)
    {
      // This exception is an indication that the URL stub is unique (the desired state of affairs, so swallow it)
    }
    catch (InsufficientPrivilegesException e)
    {
      // If a RecordType currently exists with this URL stub, but the current user 
      // does not have access, we still consider the URL stub to be taken.
      errors.add("urlStub", new ActionError("error.datatype.recordtypes.duplicateUrlStub"));
    }
    
    return errors;
  }
  
  void createRecordType(RecordTypeForm f, ContentService cs, ProcessDesignService pds) throws ObjectNotFoundException, InsufficientPrivilegesException, 
    InvalidProcessModelException, InvalidVersionException, InvalidContentException
  {
    RecordType rt = new RecordType();
    rt.setName(f.getName().trim());
    rt.setPluralName(f.getPluralName().trim());
    rt.setDescription(f.getDescription().trim());
    // A public type gets the security value from getPublicValidSecurity; otherwise security is 0.
    rt.setSecurity(f.isPublic() ? RecordTypeSecurity.getPublicValidSecurity() : (short) 0);
    String urlStub = f.getUrlStub().trim();
    // A stub that is empty after trimming is replaced by one from generateUniqueUrlStub, seeded by
    // a SecureRandom.
    if (Strings.isNullOrEmpty(urlStub)) {
      SecureRandom r = new SecureRandom();
      rt.setUrlStub(RecordTypeForm.generateUniqueUrlStub(r)); // Generate a new urlStub if one is not specified.
    } else {
      rt.setUrlStub(urlStub);
    }
    
    // Exactly one source is set, chosen by source type: a process model by model id, a data store
    // entity or a rule. Any other value leaves the record type without a source. The
    // "ProcessModel" check compares the type untrimmed, the other two trim it first.
    if ("ProcessModel".equals(f.getSrcType())) 
    {
      ProcessModel srcModel = pds.getProcessModel(f.getModelId());
      rt.setSource(new XmlProcessModelRefAdapter.ProcessModelRefImpl(srcModel.getUuid()));
    }
    else if ("DataStoreEntity".equals(f.getSrcType().trim())) 
    {
      // The entity id is split on "@": for example "orders@42" gives the prefix "orders" and
      // content id 42. The current version of content 42 is loaded, and the source is stored as
      // "orders@" followed by that content's UUID.
      String[] parts = f.getEntityId().split("@");
      Content srcEntity = cs.getVersion(new Long(parts[1]), ContentConstants.VERSION_CURRENT);
      rt.setSource(new DataStoreEntityRefImpl(null, parts[0] + "@" + srcEntity.getUuid()));
    }
    else if ("Rule".equals(f.getSrcType().trim())) 
    {
      Content srcRule = cs.getVersion(f.getRuleId(), ContentConstants.VERSION_CURRENT);
      rt.setSource(new XmlRuleRefAdapter.RuleRefImpl(srcRule.getUuid()));
    }
    
    rt.setListViewTemplateExpr(RecordTypeForm.safeStoreExpression(f.getListViewExpression()));
    
    // A default sort is set only when both a non-empty sort field and a sort order are given;
    // otherwise the type has no default sort.
    if (!Strings.isNullOrEmpty(f.getSortField()) && null != f.getSortOrder())
    {
      SortInfo si = new SortInfo(f.getSortField().trim(), f.getSortOrder());
      rt.setDefaultSortInfo(si);
    }
    
    // Create the default detail view
    rt.getDetailViewCfgs().add(new DetailViewCfg(RecordTypeForm.DEFAULT_DASHBOARD_NAME_EXPR, 
            RecordTypeForm.safeStoreExpression(f.getDashboardExpression()), 
            RecordTypeForm.DEFAULT_DASHBOARD_VISIBILITY_EXPR));
    
    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);    
    // The role map needs the id that create returns, so it can only be set after the record type
    // exists in storage.
    Long recordTypeId = (Long) rts.create(rt);
    rts.setRoleMap(recordTypeId, f.createRoleMap());
  }
}
