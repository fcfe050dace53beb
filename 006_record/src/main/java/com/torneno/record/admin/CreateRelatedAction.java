/*
 * Handles a POST that adds a related action to a record type. main gets a ProcessDesignService
 * from the request's service context and passes it to createRelatedAction. That method loads the
 * record type from RecordTypeService, resolves the target process model by id, wraps its UUID in a
 * process model reference, pairs it with the stored context expression, and adds the result to the
 * type's related actions before saving the type. Lookup, permission and invalid-model failures are
 * logged at debug and all lead to the "error" forward.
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
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.type.refs.XmlProcessModelRefAdapter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class CreateRelatedAction extends BaseUpdateAction
{
	private static final Logger LOG = Logger.getLogger( CreateRelatedAction.class.getName());

    @Override
    public ActionForward main(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
	    // The process design service is tied to the requesting user's context, so the target model
	    // is read with that user's rights.
	    ServiceContext sc = WebServiceContextFactory.getServiceContext(request);
	    ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
	    
	    try
	    {
	      createRelatedAction((RelatedActionForm) form, pds);
	    }
	    catch (ObjectNotFoundException | InsufficientPrivilegesException e)
	    {
	      LOG.debug("Caught exception creating related action: " + e, e);
	      return mapping.findForward("error");
	    }
	    catch (InvalidProcessModelException e)
	    {
	      LOG.debug("The process model was invalid" +  e, e);
	      return mapping.findForward("error");
	    }
	    
	    return mapping.findForward("success");
    }
    
	void createRelatedAction(RelatedActionForm raf, ProcessDesignService pds) throws ObjectNotFoundException, InsufficientPrivilegesException, InvalidProcessModelException
	{
	    ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
	    RecordTypeService rts = (RecordTypeService) springCtx.getBean(RecordTypeService.class);
	    RecordType recordType = (RecordType) rts.get(raf.getRecordTypeId());
	    
	    List<RelatedActionCfg> relatedActions = recordType.getRelatedActionCfgs();
	    
	    // The form carries the model's id, but the stored reference uses the model's UUID, which
	    // is fetched here through getProcessModel.
	    ProcessModel targetModel = pds.getProcessModel(raf.getTargetId());
        XmlProcessModelRefAdapter.ProcessModelRefImpl impl = new XmlProcessModelRefAdapter.ProcessModelRefImpl(targetModel.getUuid());
	    
	    // The context expression is passed through safeStoreExpression, the same encoding used for
	    // the other stored expressions on the record type.
	    RelatedActionCfg newRelatedAction = new RelatedActionCfg(impl, RecordTypeForm.safeStoreExpression(raf.getContextExpression()));
	    relatedActions.add(newRelatedAction);
	    
	    // The new action is added to the list held by the loaded record type, so it is stored only
	    // when that type is saved here.
	    rts.update(recordType);
	}
}
