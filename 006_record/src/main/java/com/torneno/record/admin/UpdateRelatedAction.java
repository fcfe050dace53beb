/*
 * Edits one related action of a record type over two POST phases. prepare loads the record type,
 * finds the related action, resolves its target process model uuid to the model's current name in
 * the user's locale and its id, and fills a RelatedActionForm. main looks up the process model
 * picked by id in the form, points the related action at that model's uuid, stores the context
 * expression and saves the whole record type. Lookup failures go to the "error" forward after a
 * debug log entry.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.i18n.LocaleUtils;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RelatedActionCfg;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlProcessModelRefAdapter;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SuppressWarnings("deprecation")
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class UpdateRelatedAction
  extends
    BaseUpdateAction
{
  private static final Logger LOG = Logger.getLogger(UpdateFacet.class.getName());
  
  @Override
  protected ActionForward prepare(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r)
  {
    // The process design service and the user's locale are taken from the request so that the
    // target's name can be shown in the user's language.
    final ServiceContext sc = WebServiceContextFactory.getServiceContext(q);
    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    final Locale userLocale = LocaleUtils.getCurrentLocale(q.getSession()); 
    try {
      prepareRelatedAction((RelatedActionForm) f, pds, userLocale);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Caught exception loading related action for edit: " + e, e);
      return m.findForward("error");
    }
    return m.findForward("prepare");
  }
  
  void prepareRelatedAction(RelatedActionForm raf, ProcessDesignService pds, final Locale userLocale) throws ObjectNotFoundException, InsufficientPrivilegesException
  {
    final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    final RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
    
    // load the object we wish to edit
    final RecordType recordType = rts.get(Long.valueOf(raf.getRecordTypeId()));
    // The related action is picked by its id within the loaded record type, so changes made to it
    // are part of that record type.
    final RelatedActionCfg selectedRelatedAction = RelatedActionForm.getRelatedAction(recordType, raf.getRelatedActionId());

    // Look up the target process model's current name and id
    String targetName = "";
    Long targetId = -1L;
    // If the stored target uuid no longer resolves, InvalidProcessModelException is swallowed and
    // the form gets an empty name and id -1, so the edit page still opens with no target shown.
    try {
      final ProcessModel targetPM = pds.getProcessModelByUuid((String) selectedRelatedAction.getTarget().getUuid());
      targetName = targetPM.getName().retrieveValueForLocaleOrFirstAvailable(userLocale);
      targetId = targetPM.getId();
    } catch (InvalidProcessModelException e) {
      // ignore and use default values from above
    }
    raf.setTargetName(targetName);
    raf.setTargetId(targetId);
    
    raf.setRecordTypeId(raf.getRecordTypeId());
    
    // load from the action config into form fields
    raf.loadFromRelatedAction(selectedRelatedAction);
  }
  
  @Override
  public ActionForward main(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r)
  {
    final ServiceContext sc = WebServiceContextFactory.getServiceContext(q);
    final ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
    try {
      updateRelatedAction((RelatedActionForm) f, pds);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException | InvalidProcessModelException e) {
      LOG.debug("Caught exception updating related action: " + e, e);
      return m.findForward("error");
    }
    return m.findForward("success");
  }

  void updateRelatedAction(RelatedActionForm f, ProcessDesignService pds) throws ObjectNotFoundException, InsufficientPrivilegesException, InvalidProcessModelException
  {
    final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
    final RecordTypeService rts = springCtx.getBean(RecordTypeService.class);
    
    // load the object we wish to edit
    final RecordType recordType = rts.get(Long.valueOf(f.getRecordTypeId()));
    final RelatedActionCfg selectedRelatedAction = RelatedActionForm.getRelatedAction(recordType, f.getRelatedActionId());
    
    // Point the related action at the selected process model
    final ProcessModel targetModel = pds.getProcessModel(f.getTargetId());
    selectedRelatedAction.setTarget((Ref) new XmlProcessModelRefAdapter.ProcessModelRefImpl(targetModel.getUuid()));
    
    selectedRelatedAction.setContextExpr(RecordTypeForm.safeStoreExpression(f.getContextExpression()));
    
    // The related action is changed in place inside recordType, so saving the record type is what
    // stores the new target and context expression.
    rts.update(recordType);
  }
}
