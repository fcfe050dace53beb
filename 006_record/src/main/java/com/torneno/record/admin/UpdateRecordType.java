/*
 * Edits a record type's settings over POST in three steps: validate rejects a url stub owned by
 * another record type, prepare loads the record type into a RecordTypeForm, and main writes the
 * form back and saves. prepare also finds the display name and id of the record type's source,
 * which is a process model, a data store entity or a rule chosen by the form's source type. main
 * turns the source picked in the form into a uuid-based reference, rebuilds the list, detail view
 * and sort settings, then saves the record type and, as a separate call, its role map.
 */
package com.torneno.record.admin;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.struts.BaseUpdateAction;
import com.torneno.common.struts.SupportedHttpMethods;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.i18n.LocaleUtils;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeSecurity;
import com.torneno.record.service.RecordTypeService;
import com.torneno.services.ServiceContext;
import com.torneno.services.WebServiceContextFactory;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.config.PersistedEntity;
import com.torneno.type.external.config.content.DataStoreConfigRepositoryContentImpl;
import com.torneno.type.model.DatatypeModelRepositoryProvider;
import com.torneno.type.model.DatatypeModelRepositoryProviderImpl;
import com.torneno.type.refs.DataStoreEntityRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlProcessModelRefAdapter;
import com.torneno.type.refs.XmlRuleRefAdapter;
import com.google.common.base.Strings;

import java.security.SecureRandom;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.ApplicationContext;

// Accept POST, but not GETs
@SuppressWarnings("deprecation")
@SupportedHttpMethods(SupportedHttpMethods.Method.POST)
public class UpdateRecordType extends BaseUpdateAction {
	private static final Logger LOG = Logger.getLogger(UpdateRecordType.class.getName());

	@Override
	protected ActionErrors validate(ActionMapping m, ActionForm f, HttpServletRequest q, String currentStep) {
		// Validation covers only url stub uniqueness; every other field is accepted as submitted.
		return validateForm((RecordTypeForm) f);
	}

	ActionErrors validateForm(RecordTypeForm f) {
		ActionErrors errors = new ActionErrors();

		final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
		RecordTypeService rts = springCtx.getBean(RecordTypeService.class);

		try {
			// Asks which record type currently owns the trimmed stub, so the check compares the
			// same value that updateRecordType stores.
			final RecordType recordType = rts.findByUrlStub(f.getUrlStub().trim());
			// make sure the url stub is not already used
			// by another record type
			if (!recordType.getId().equals(f.getId())) {
				// A match with the same id is the record being edited keeping its own stub: with
				// form id 5, a found id of 5 passes, while a found id of 7 adds the error.
				errors.add("urlStub", new ActionError("error.datatype.recordtypes.duplicateUrlStub"));
			}
		} catch (ObjectNotFoundException e) {
		} catch (InsufficientPrivilegesException e) {
			// A stub owned by a record type the user may not read is still taken, so it is
			// reported as a duplicate; ObjectNotFoundException, caught above with an empty body,
			// means the stub is free and adds no error.
			errors.add("urlStub", new ActionError("error.datatype.recordtypes.duplicateUrlStub"));
		}

		return errors;
	}

	@Override
	protected ActionForward prepare(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r) {
		// The request's service context and the session locale are gathered here so that
		// prepareRecordType can name the source in the user's language.
		ServiceContext sc = WebServiceContextFactory.getServiceContext(q);
		ContentService cs = ServiceLocator.getContentService(sc);
		ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		TypeService ts = ServiceLocator.getTypeService(sc);
		final Locale userLocale = LocaleUtils.getCurrentLocale(q.getSession());

		try {
			prepareRecordType((RecordTypeForm) f, sc, cs, pds, ts, userLocale);
		} catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
			LOG.debug("Caught exception loading record type for edit: " + e, e);
			return m.findForward("error");
		}

		return m.findForward("prepare");
	}

	void prepareRecordType(RecordTypeForm rtf, ServiceContext sc, ContentService cs, ProcessDesignService pds, TypeService ts, final Locale userLocale)
			throws ObjectNotFoundException, InsufficientPrivilegesException {
		final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
		RecordTypeService rts = springCtx.getBean(RecordTypeService.class);

		// Retrieve the selected record type
		final RecordType recordType = rts.get(rtf.getId());

		// Load data into form
		rtf.loadFromRecordType(recordType);
		rtf.populateGroupNames(sc);

		// The record type keeps only its source's uuid, and the branches below turn it into a
		// display name and id according to the form's source type.
		String srcUuid = recordType.getSource().getUuid();
		try {
			if ("ProcessModel".equals(rtf.getSrcType())) {
				ProcessModel model = pds.getProcessModelByUuid(srcUuid);
				// The name is taken in the user's locale or, failing that, in the first locale
				// available.
				rtf.setSourceName(model.getName().retrieveValueForLocaleOrFirstAvailable(userLocale));
				rtf.setModelId(model.getId());
			} else if ("DataStoreEntity".equals(rtf.getSrcType().trim())) {
				// Data store entities are resolved through a content-backed config repository,
				// which returns the latest published version for the uuid.
				DatatypeModelRepositoryProvider dtmRepoProvider = new DatatypeModelRepositoryProviderImpl(sc);
				DataStoreConfigRepository dscRepo = new DataStoreConfigRepositoryContentImpl(cs, ts, (Provider) dtmRepoProvider);
				PersistedEntity pe = dscRepo.getLatestPublishedVersionEntityByUuid(srcUuid);
				rtf.setSourceName(pe.getName());
				rtf.setEntityId(pe.getId());
			} else if ("Rule".equals(rtf.getSrcType().trim())) {
				// A rule is read as the current version of the content item whose id is looked up
				// from the uuid.
				Content c = cs.getVersion(cs.getIdByUuid(srcUuid), ContentConstants.VERSION_CURRENT);
				rtf.setSourceName(c.getName());
				rtf.setRuleId(c.getId());
			}
		} catch (Exception e) {
			// Any failure here leaves the source name and id unset, but the form is already
			// loaded, so prepare still forwards to "prepare".
			LOG.debug("Error loading source object information: " + e, e);
			// non-fatal, so don't bubble up
		}
	}

	@Override
	public ActionForward main(ActionMapping m, ActionForm f, HttpServletRequest q, HttpServletResponse r) {
		ServiceContext sc = WebServiceContextFactory.getServiceContext(q);
		ContentService cs = ServiceLocator.getContentService(sc);
		ProcessDesignService pds = ServiceLocator.getProcessDesignService(sc);
		try {
			updateRecordType((RecordTypeForm) f, cs, pds);
		} catch (Exception e) {
			// Every exception, including a failed source lookup or a malformed entity id, ends in
			// the "error" forward and is not logged.
			return m.findForward("error");
		}
		return m.findForward("success");
	}

	void updateRecordType(RecordTypeForm rtf, ContentService cs, ProcessDesignService pds) throws Exception {
		final ApplicationContext springCtx = ApplicationContextHolder.getApplicationContext();
		RecordTypeService rts = springCtx.getBean(RecordTypeService.class);

		// Retrieve the selected record type
		final RecordType recordType = rts.get(rtf.getId());

		// Load data from form into record type
		recordType.setName(rtf.getName().trim());
		recordType.setPluralName(rtf.getPluralName().trim());
		recordType.setDescription(rtf.getDescription().trim());
		// A public record type gets the standard public security value; any other gets 0.
		recordType.setSecurity(rtf.isPublic() ? RecordTypeSecurity.getPublicValidSecurity() : (short) 0);

		// url stub may be blank so use a randomly generated one
		final String urlStub = rtf.getUrlStub().trim();
		// A stub that is empty after trimming is replaced by a generated one, so the stored record
		// type always has a non-empty stub.
		if (Strings.isNullOrEmpty(urlStub)) {
			SecureRandom r = new SecureRandom();
			recordType.setUrlStub(RecordTypeForm.generateUniqueUrlStub(r));
		} else {
			recordType.setUrlStub(urlStub);
		}

		// Each branch turns the id picked in the form into a reference keyed by uuid, which is the
		// form the record type keeps.
		if ("ProcessModel".equals(rtf.getSrcType())) {
			ProcessModel srcModel = pds.getProcessModel(rtf.getModelId());
			recordType.setSource((Ref) new XmlProcessModelRefAdapter.ProcessModelRefImpl(srcModel.getUuid()));
		} else if ("DataStoreEntity".equals(rtf.getSrcType().trim())) {
			// The entity id is split on "@": "X@42" gives parts "X" and "42", content 42 is read
			// at its current version, and the stored reference becomes "X@" followed by that
			// content's uuid; an id without "@" throws, which main turns into "error".
			String parts[] = rtf.getEntityId().split("@");
			Content srcEntity = cs.getVersion(new Long(parts[1]), ContentConstants.VERSION_CURRENT);
			recordType.setSource((Ref) new DataStoreEntityRefImpl(null, parts[0] + "@" + srcEntity.getUuid()));
		} else if ("Rule".equals(rtf.getSrcType().trim())) {
			Content srcRule = cs.getVersion(rtf.getRuleId(), ContentConstants.VERSION_CURRENT);
			recordType.setSource((Ref) new XmlRuleRefAdapter.RuleRefImpl(srcRule.getUuid()));
			// clear default filters and field configs
			// since this is now a rule
			recordType.getDefaultFilters().clear();
			recordType.getFieldCfgs().clear();
		}

		// List view expressions are passed through safeStoreExpression before they are stored, as
		// the dashboard and related action context expressions are.
		recordType.setListViewTemplateExpr(RecordTypeForm.safeStoreExpression(rtf.getListViewExpression()));

		// A new default sort is stored only when both the field and the order were given;
		// otherwise the record type keeps its existing default sort.
		if (!Strings.isNullOrEmpty(rtf.getSortField()) && null != rtf.getSortOrder()) {
			SortInfo si = new SortInfo(rtf.getSortField().trim(), rtf.getSortOrder());
			recordType.setDefaultSortInfo(si);
		}

		// The detail views are replaced by exactly one entry, whose name and visibility
		// expressions are fixed defaults and whose content expression comes from the form's
		// dashboard field.
		recordType.getDetailViewCfgs().clear();
		recordType.getDetailViewCfgs().add(
				new DetailViewCfg(RecordTypeForm.DEFAULT_DASHBOARD_NAME_EXPR, RecordTypeForm.safeStoreExpression(rtf.getDashboardExpression()),
						RecordTypeForm.DEFAULT_DASHBOARD_VISIBILITY_EXPR));

		// Save the record type to the database
		rts.update(recordType);

		// Save the role map from the admin console
		rts.setRoleMap(rtf.getId(), rtf.createRoleMap());
	}
}
