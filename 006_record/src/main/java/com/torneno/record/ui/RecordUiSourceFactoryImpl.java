/*
 * Builds the record page UI as a header source and a detail-view source over the same opaque
 * record id, and returns them wrapped in a RecordUiBuilderImpl with the requested form format.
 * buildRecordUiBuilder looks up the detail view config for the dashboard stub, which supplies one
 * expression for each source. It gets the body bindings from the record binding provider and
 * derives the header bindings from a copy of them. To build the header bindings, it evaluates the
 * record title, builds related action links from the related actions provider, and binds both with
 * several string values. FeatureContext brackets the whole build.
 */
package com.torneno.record.ui;

import com.torneno.common.clientstate.ClientState;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.expression.ExpressionRuntimeException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.RelatedAction;
import com.torneno.record.RelatedActionsProvider;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.data.RecordService;
import com.torneno.record.data.RelatedActionsProviderFactory;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordLayoutConfig;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithRelatedActionsAndDetailViewCfgs;
import com.torneno.sail.UiService;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.common.Constants;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.cdt.InternalRelatedActionLink;
import com.torneno.type.cdt.RelatedActionLink;
import com.torneno.type.system.ListViewItem;
import com.torneno.util.BundleUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class RecordUiSourceFactoryImpl implements RecordUiSourceFactory {
  /**
   * Fallback header title, used when nothing is evaluated or the evaluated title is null.
   */
  private static final String DEFAULT_TITLE = "";
  /**
   * Passed to FeatureContext.beginMethod together with the method name, so the feature context
   * names this class.
   */
  private static final Class<?> FEATURE_CONTEXT_CLASS = RecordUiSourceFactoryImpl.class;
  private final ServiceContextProvider scp;
  private final OpaqueUrlBuilder opaqueUrlBuilder;
  private final TypeService ts;
  private final DetailViewCfgProvider dvcp;
  private final RecordBindingProviderFactory recordBindingProviderFactory;
  private final RelatedActionsProviderFactory rapf;
  private final RecordService rs;

  private static final Logger LOG = Logger.getLogger(RecordUiSourceFactoryImpl.class);

  /**
   * Attribute under which each related action link and its source link store their cId.
   */
  private static final QName idQName = new QName("_cId");

  public RecordUiSourceFactoryImpl(ServiceContextProvider scp, OpaqueUrlBuilder oub, TypeService ts, DetailViewCfgProvider dvcp, RecordBindingProviderFactory recordBindingProviderFactory, RelatedActionsProviderFactory rapf, RecordService rs) {
    this.scp = scp;
    this.opaqueUrlBuilder = oub;
    this.ts = ts;
    this.dvcp = dvcp;
    this.recordBindingProviderFactory = recordBindingProviderFactory;
    this.rapf = rapf;
    this.rs = rs;
  }

  /**
   * FeatureContext.endMethod runs in the finally block on success and on failure. The builder is
   * created after that, outside the try.
   */
  @Override
  public RecordUiBuilder buildRecordUiBuilder(UiService uiService, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub, LegacyDesignerForm.FormFormats format, ClientState clientState) throws ObjectNotFoundException {
    FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS,"buildRecordUiBuilder");
    AbstractRecordUiSource header;
    AbstractRecordUiSource detailView;
    try {
      RecordTypeWithDefaultFilters recordType = recordId.getRecordType();

      // The detail view config chosen by the dashboard stub supplies both expressions: uiExpr for
      // the body and headerExpr for the header.
      DetailViewCfgFacade dvcf = dvcp.getByUrlStub(recordId.cast(), dashboardUrlStub);
      String uiExpr = dvcf.getUiExpression();
      String headerExpr = dvcf.getHeaderExpression();

      AppianBindings bindingsBody = recordBindingProviderFactory.get(recordId, dashboardUrlStub, clientState).getBindings();
      // The header bindings start as a copy of the body bindings, so the header-only values put
      // into them do not reach the detail view.
      AppianBindings bindingsHeader = getBindingsForUiHeaderFromRecordData(recordId, bindingsBody, dashboardUrlStub);

      String opaqueRecordId;
      try {
        // Both sources get this same opaque id. A failure here becomes an IllegalStateException,
        // which the generic catch below then wraps with RECORD_UI_HEADER_DETAIL.
        opaqueRecordId = opaqueUrlBuilder.makeRecordUrlOpaque(recordType, recordId.getRecordIdString());
      } catch (Exception e) {
        throw new IllegalStateException("Unable to opaque valid id", e);
      }

      header = new RecordHeaderUiSource(recordType,
              opaqueRecordId, headerExpr, bindingsHeader, dashboardUrlStub);
      detailView = new RecordDetailUiSource(recordType,
              opaqueRecordId, uiExpr, bindingsBody, dashboardUrlStub);
    } catch (AppianRuntimeException e) {
      // Rethrown as is, so its own error code is kept instead of being replaced by
      // RECORD_UI_HEADER_DETAIL.
      throw e;
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.RECORD_UI_HEADER_DETAIL);
    }
    finally {
      FeatureContext.endMethod();
    }
    return new RecordUiBuilderImpl(uiService, detailView, header).formFormat(format);
  }

  /**
   * The title and the related actions are evaluated before any header value is put into the copy,
   * so their expressions can only read what the body bindings already held.
   */
  private AppianBindings getBindingsForUiHeaderFromRecordData(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, AppianBindings bindings, String dashboardUrlStub) {
    bindings = bindings.copy();
    ServiceContext serviceContext = scp.get();

    AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init().bindings(bindings).serviceContext(serviceContext).build();

    RecordTypeSummary recordType = recordId.getRecordType();
    String typeHref = Constants.TempoUrls.RECORD_TYPE.expand(recordType.getUrlStub());
    String recordsHref = Constants.TempoUrls.RECORDS_API.expand();

    String title = DEFAULT_TITLE;

    // A feed layout takes its title from the list view template's ListViewItem. Any other layout
    // uses the title expression's result, converted with toString.
    boolean isFeed = RecordLayoutConfig.FEED.equals(recordType.getLayoutType());
    String listViewTemplateExpr = recordType.getListViewTemplateExpr();

    try {
      if (isFeed) {
        Parse parse = ParseFactory.create(listViewTemplateExpr);
        Value listViewForTitle = parse.eval(appianScriptContext);
        // The evaluated value is turned into a TypedValue and then read through JAXB as a
        // ListViewItem. A null item leaves the default title in place.
        ListViewItem listViewItem = JaxbConverter.toObject(API.valueToTypedValue(listViewForTitle), ListViewItem.class, ts);
        if (listViewItem != null) {
          title = listViewItem.getTitle();
        }
      } else {
        try {
          // Any failure here, including a ScriptException, is wrapped as
          // RECORD_GRID_TITLE_EVAL_ERROR. Because of this, the ScriptException catch below only
          // sees failures from the feed branch.
          title = ParseFactory.create(recordType.getTitleExpr()).eval(appianScriptContext).toString();
        } catch (Exception e) {
          throw new AppianRuntimeException(e, ErrorCode.RECORD_GRID_TITLE_EVAL_ERROR, e.getMessage());
        }
      }

      // Covers, for example, a list view item that has no title, so the title bound below is never
      // null.
      if (title == null) {
        title = DEFAULT_TITLE;
      }
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e, String.format("Could not parse the expression \"%s\".", listViewTemplateExpr));
    } catch (JaxbConversionException e) {
      throw new IllegalArgumentException(e);
    }

    Value relatedActionLinksValue;
    try {
      // The links are converted with the type id of a list of RelatedActionLink, so the binding is
      // list-typed. With no related actions it is an empty list.
      Long relatedActionLinkTypeId = Type.getType(RelatedActionLink.QNAME).getTypeId();
      Long listOfRelatedActionLinksTypeId = Type.listOf(relatedActionLinkTypeId).getTypeId();
      List<RelatedActionLink> relatedActionLinks = createRelatedActionLinks(recordId, dashboardUrlStub, appianScriptContext);
      TypedValue relatedActionLinksTypedValue = JaxbConverter.toTypedValue(relatedActionLinks.toArray(), listOfRelatedActionLinksTypeId, ts);
      relatedActionLinksValue = API.typedValueToValue(relatedActionLinksTypedValue);
    } catch (JaxbConversionException e) {
      throw new IllegalArgumentException(e);
    }

    //we are setting these variables into the copy of the bindings that were passed in
    bindings.put(Domain.RECORD_TYPE_PROPERTY, "pluralName", Type.STRING.valueOf(recordType.getPluralName()));
    bindings.put(Domain.RECORD_TYPE_PROPERTY, "typeHref", Type.STRING.valueOf(typeHref));
    bindings.put(Domain.RECORD, "recordsHref", Type.STRING.valueOf(recordsHref));
    // The localized "records" label comes from the message bundle of AbstractRecordUiSource, in
    // the locale of the service context.
    bindings.put(Domain.RECORD, "recordsTitle", Type.STRING.valueOf(getText("records", serviceContext.getLocale())));
    bindings.put(Domain.RECORD, "recordsRel", Type.STRING.valueOf(Constants.LinkRel.RECORD_LISTVIEW.toString()));
    bindings.put(Domain.RECORD_PROPERTY, "title", Type.STRING.valueOf(title));
    bindings.put(Domain.RECORD_VIEW_PROPERTY, "dashboardUrlStub", Type.STRING.valueOf(dashboardUrlStub));
    // Bound as the converted list value, not as a string like the other entries.
    bindings.put(Domain.RECORD_VIEW_PROPERTY, "relatedActions", relatedActionLinksValue);
    return bindings;
  }

  /**
   * Makes one link per related action, in the order the provider returns them. Each cId is the
   * fixed prefix plus a running index; for three actions the suffixes are 0, 1 and 2.
   */
  private List<RelatedActionLink> createRelatedActionLinks(RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, String dashboardUrlStub, AppianScriptContext asc) {
    RecordTypeWithRelatedActionsAndDetailViewCfgs recordType = recordId.getRecordType();
    RelatedActionsProvider rap = rapf.getRelatedActionsProvider(rs, recordType);
    List<RelatedAction> relatedActions = rap.getRelatedActions(recordId, dashboardUrlStub);
    List<RelatedActionLink> links = Lists.newArrayListWithCapacity(relatedActions.size());
    int localId = 0;
    for(RelatedAction relatedAction : relatedActions) {
      links.add(createRelatedActionLink("AN-55817-" + localId, ts, opaqueUrlBuilder, recordType, recordId, relatedAction));
      localId++;
    }
    return links;
  }

  /**
   * The source link's cId is this link's cId with "0" appended, so the link with suffix 0 gets a
   * source with suffix 00. Label and description are copied from the related action.
   */
  private RelatedActionLink createRelatedActionLink(String cId, TypeService ts, OpaqueUrlBuilder oub, RecordTypeWithRelatedActionsAndDetailViewCfgs recordType, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, RelatedAction relatedAction) {
    RelatedActionLink link = new RelatedActionLink(ts);
    link.getForeignAttributes().put(idQName, cId);
    link.setLabel(relatedAction.getTitle());
    link.setDescription(relatedAction.getDescription());
    link.setSource(createInternalRelatedActionLink(cId + "0", ts, opaqueUrlBuilder, recordType, recordId, relatedAction));
    return link;
  }

  /**
   * Both the record id and the related action id are made opaque with the record type. Any failure
   * is logged and then rethrown as OPAQUE_URL_BUILDER_ERROR_OPAQUING_RECORD_ID with the record id.
   */
  private InternalRelatedActionLink createInternalRelatedActionLink(String cId, TypeService ts, OpaqueUrlBuilder oub, RecordTypeWithRelatedActionsAndDetailViewCfgs recordType, RecordId<RecordTypeWithRelatedActionsAndDetailViewCfgs> recordId, RelatedAction relatedAction) {
    String opaqueRecordId;
    String opaqueRelatedActionId;
    try {
      opaqueRecordId = oub.makeRecordUrlOpaque(recordType, recordId.getRecordIdString());
      opaqueRelatedActionId = oub.makeRecordUrlOpaque(recordType, relatedAction.getId().toString());
    } catch (Exception e) {
      AppianRuntimeException error = new AppianRuntimeException(e, ErrorCode.OPAQUE_URL_BUILDER_ERROR_OPAQUING_RECORD_ID, recordId);
      LOG.error(error.getMessage(), error);
      throw error;
    }

    InternalRelatedActionLink link = new InternalRelatedActionLink(ts);
    link.getForeignAttributes().put(idQName, cId);
    link.setRecordTypeStub(recordType.getUrlStub());
    link.setOpaqueRecordId(opaqueRecordId);
    link.setOpaqueRelatedActionId(opaqueRelatedActionId);
    return link;
  }

  /**
   * Looks the key up in the bundle tied to AbstractRecordUiSource for the given locale, filling in
   * any params.
   */
  private String getText(String key, Locale locale, Object... params) {
    return BundleUtils.getText(AbstractRecordUiSource.class, locale, key, params);
  }
}
