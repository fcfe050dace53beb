/*
 * Builds UiSource instances that render either a record's header or its first detail view. The
 * Builder maps the opaque record id to a transparent one and parses it into a typed value. It then
 * fetches the record data through the facade for the record type's source and derives expression
 * bindings from that data. The finished RecordUiSource only hands back the expression, bindings
 * and reevaluation URI fixed at build time. formFormat is set afterwards through the fluent
 * setter.
 */
package com.torneno.record.ui;

import com.torneno.core.API;
import com.torneno.core.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RecordFieldBindings;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.process.expression.ExpressionCast;
import com.torneno.process.expression.ExpressionCastResult;
import com.torneno.process.expression.RecordExpressionCastImpl;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.data.RecordDataSource;
import com.torneno.record.data.RecordFacade;
import com.torneno.record.data.RecordFacadeFactory;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordType;
import com.torneno.services.ServiceContext;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.common.Constants;
import com.torneno.type.system.ListViewItem;
import com.torneno.uidesigner.UiSource;
import com.torneno.uidesigner.conf.UiConfig;
import com.torneno.util.BundleUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public final class RecordUiSource extends UiSource {
  /**
   * Read once when the class loads, and prefixed to every reevaluation URI.
   */
  private final static String BASE_URI = ((SuiteConfiguration)ConfigurationFactory.getConfiguration(SuiteConfiguration.class)).getBaseUri();

  /**
   * The identifiers record!recordsTitle, record!recordsHref, record!recordsRel, rt!pluralName,
   * rt!typeHref and rp!title must match the names bound in getBindingsForUiHeaderFromRecordData,
   * so renaming one side requires renaming the other.
   */
  private static final String HEADER_EXPRESSION = "'type!SectionLayout'(label: \"\", content: 'type!ColumnArrayLayout'(    columns: { 'type!ColumnLayout'(      contents: {        'type!{http://www.appian.com/ae/types/2009}Breadcrumbs'('breadcrumbs':           { 'type!{http://www.appian.com/ae/types/2009}Link'('@attributes':{title:record!recordsTitle,href:record!recordsHref,rel:record!recordsRel}),             'type!{http://www.appian.com/ae/types/2009}Link'('@attributes':{title:rt!pluralName,href:rt!typeHref,rel:record!recordsRel})            }),        'type!{http://www.appian.com/ae/types/2009}Label' (label: rp!title) } ) } ) )";
  private final Builder builder;
  private final AppianBindings bindings;
  private final String uiExpr;
  /**
   * Not set by the constructor, so getFormFormat returns null until formFormat(...) is called.
   */
  private LegacyDesignerForm.FormFormats formFormat;

  private RecordUiSource(Builder builder, String uiExpr, AppianBindings bindings) {
    this.builder = builder;
    this.uiExpr = uiExpr;
    this.bindings = bindings;
  }

  /**
   * Holds one request's inputs. Each build call re-resolves the id and refetches the data, so two
   * calls do the work twice.
   */
  public static class Builder {

    private final ServiceContext serviceContext;
    private final RecordFacadeFactory recordFacadeFactory;
    private final OpaqueUrlBuilder opaqueUrlBuilder;
    private final TypeService ts;
    private final RecordType recordType;
    private final String recordId;

    public Builder(ServiceContext serviceContext, RecordFacadeFactory recordFacadeFactory, OpaqueUrlBuilder opaqueUrlBuilder,
     TypeService ts, RecordType recordType, String recordId) {
      Preconditions.checkNotNull(serviceContext);
      Preconditions.checkNotNull(recordFacadeFactory);
      Preconditions.checkNotNull(recordType);
      Preconditions.checkNotNull(recordId);

      this.recordType = recordType;
      this.serviceContext = serviceContext;
      this.recordFacadeFactory = recordFacadeFactory;
      this.opaqueUrlBuilder = opaqueUrlBuilder;
      this.ts = ts;
      this.recordId = recordId;
    }

    /**
     * Fetches the data with the list view template expression because that same expression is
     * later cast to a ListViewItem to obtain the header title.
     */
    public RecordUiSource buildHeaderUiSource() throws ObjectNotFoundException {
      TypedValue recordTvId = recordIdToTypedValue(recordType, recordId);
      TypedValue recordData = getRecordDataForExpression(serviceContext, recordFacadeFactory, recordTvId,
        recordType, recordType.getListViewTemplateExpr());
      AppianBindings bindings = getBindingsForUiHeaderFromRecordData(serviceContext, recordType, recordTvId, recordData);
      return new RecordUiSource(this, HEADER_EXPRESSION, bindings);
    }

    public RecordUiSource buildDetailViewUiSource() throws ObjectNotFoundException {
      TypedValue recordTvId = recordIdToTypedValue(recordType, recordId);
      // The same expression is used to fetch the data and is also rendered as the UI, so an empty
      // expression is passed to both.
      String uiExpr = getFirstDetailExpression(recordType.getDetailViewCfgs());
      TypedValue recordData = getRecordDataForExpression(serviceContext, recordFacadeFactory, recordTvId,
        recordType, uiExpr);
      AppianBindings bindings = getBindingsForUiFromRecordData(recordTvId, recordData);
      return new RecordUiSource(this, uiExpr, bindings);
    }

    @VisibleForTesting
    String getFirstDetailExpression(List<DetailViewCfg> views) {
      // Falls back to the empty string when the list is null or empty, and only the first
      // configuration is ever used.
      String uiExpr = "";
      if (views != null && views.size() > 0) {
        uiExpr = views.get(0).getUiExpr();
      }
      return uiExpr;
    }

    private TypedValue getRecordDataForExpression(ServiceContext serviceContext, RecordFacadeFactory recordFacadeFactory,
      TypedValue recordId, RecordType recordType, String expression) throws ObjectNotFoundException {
      // The facade is chosen by the record type's source, and the data accessor is then chosen by
      // the record type itself.
      RecordFacade rf = recordFacadeFactory.getRecordFacade(serviceContext, recordType.getSource());
      RecordDataSource<TypedValue, TypedValue> rds = rf.getRecordDataSource();
      TypedValue recordData = (TypedValue) rds.getDataAccessor(recordType).getRecordDataForExpressions(recordId, expression);
      return recordData;
    }

    private TypedValue recordIdToTypedValue(RecordType recordType, String recordId)
       throws ObjectNotFoundException{
       // Two steps are needed: the opaque id is first made transparent, then parsed by the record
       // type into its typed id.
       return recordType.parseRecordId(fromOpaqueId(recordType, recordId));
    }

    /**
     * Binds the record's fields plus rp id and the parse context that the detail expression
     * evaluates against.
     */
    private AppianBindings getBindingsForUiFromRecordData(TypedValue recordId, TypedValue recordData){
      RecordFieldBindings bindings;
      if (recordData != null){
        Value<FieldAddressable> recordDataValue = (Value<FieldAddressable>) API.typedValueToValue(recordData);
        bindings = new RecordFieldBindings(recordDataValue);
      }
      else {
        // With no data the field bindings start empty, yet the id and parse context are still
        // bound below.
        bindings = new RecordFieldBindings(new NamedTypedValue[0]);
      }
      Value id = API.typedValueToValue(recordId);
      bindings.put(Domain.RECORD_PROPERTY, "id", id);
      String recordTypeUuid = recordType.getUuid();
      final String recordUuid;
      // A null type UUID becomes "", so a record id of 42 gives the parse context "/record//42".
      if(recordTypeUuid==null) {
        recordUuid = "";
      } else {
        recordUuid = recordTypeUuid;
      }
      // For a type UUID "u1" and an id value of 42 this produces "/record/u1/42".
      StringBuilder sb = new StringBuilder("/record/").append(recordUuid).append('/').append(recordId.getValue());
      bindings.put(AppianBindings.PARSE_CONTEXT, Type.STRING.valueOf(sb.toString()));
      return bindings;
    }

    /**
     * Fills every name referenced by HEADER_EXPRESSION except the record data itself. Links and
     * labels come from the record type, the URL constants and the resource bundle.
     */
    private AppianBindings getBindingsForUiHeaderFromRecordData(ServiceContext serviceContext, RecordType recordType, TypedValue recordId, TypedValue recordData){
      AppianBindings bindings = new AppianBindings();

      bindings.put(Domain.RECORD_TYPE_PROPERTY, "pluralName", Type.STRING.valueOf(recordType.getPluralName()));

      String typeHref = Constants.TempoUrls.RECORD_TYPE.expand(recordType.getUrlStub());
      bindings.put(Domain.RECORD_TYPE_PROPERTY, "typeHref", Type.STRING.valueOf(typeHref));

      final String recordsHref = Constants.TempoUrls.RECORDS_API.expand();
      bindings.put(Domain.RECORD, "recordsHref", Type.STRING.valueOf(recordsHref));

      // The "records" label is localized using the caller's locale from the service context.
      bindings.put(Domain.RECORD, "recordsTitle", Type.STRING.valueOf(getText("records", serviceContext.getLocale())));

      bindings.put(Domain.RECORD, "recordsRel", Type.STRING.valueOf(Constants.LinkRel.RECORD_LISTVIEW.toString()));

      // If data exists but the cast yields no items, no title binding is added at all. When data
      // is null, the title is bound to an empty string instead.
      if (null != recordData) {
        ExpressionCast<TypedValue> caster = new RecordExpressionCastImpl(ts, serviceContext);
        // castSafe evaluates the list view template against the single record, and the first
        // resulting item supplies the title.
        ExpressionCastResult<ListViewItem> items = caster.castSafe(Lists.newArrayList(recordData), ListViewItem.class, recordType.getListViewTemplateExpr());
        if (items!=null && items.getResults()!=null && items.getResults().iterator().hasNext()) {
          ListViewItem lvi = items.getResults().iterator().next();
          bindings.put(Domain.RECORD_PROPERTY, "title", Type.STRING.valueOf(lvi.getTitle()));
        }
      } else {
        final Value<String> emptyTitle = Type.STRING.valueOf("");
        bindings.put(Domain.RECORD_PROPERTY, "title", emptyTitle);
      }

      return bindings;
    }

    /**
     * Any failure in the conversion, whatever its cause, is reported as a not-found or
     * insufficient-privileges error carrying the type name and the opaque id.
     */
    private String fromOpaqueId(RecordType recordType, String opaqueRecordId) throws ObjectNotFoundException {
      try{
        return opaqueUrlBuilder.makeRecordUrlTransparent(recordType, opaqueRecordId);
      }
      catch(Exception e){
        throw new ObjectNotFoundException(opaqueRecordId, ErrorCode.RECORD_NOT_FOUND_INSUFFICIENT_PRIVILEGES, new Object[] {recordType.getName(), opaqueRecordId});
      }
    }
  }

  /**
   * The uiConfig argument is ignored, and the bindings computed at build time are always returned.
   */
  @Override
  protected AppianBindings getBindings(UiConfig uiConfig) {
    return bindings;
  }


  /**
   * Mutates this instance and returns it so it can be chained after a build call.
   */
  public RecordUiSource formFormat(LegacyDesignerForm.FormFormats formFormat) {
    this.formFormat = formFormat;
    return this;
  }

  @Override
  protected String getUiExpr() {
    return uiExpr;
  }

  @Override
  protected String getReevaluationUri() {
    // Uses the opaque id as originally passed to the Builder, not the transparent one. The result
    // is BASE_URI, a slash, then the record URL expanded from the type's URL stub and that id.
    return BASE_URI + "/" +
      Constants.TempoUrls.RECORD.expand(builder.recordType.getUrlStub(), builder.recordId);
  }

  @Override
  protected LegacyDesignerForm.FormFormats getFormFormat() {
    return formFormat;
  }

    /**
     * Wrapper to make {@code getText} package private instead of public;
     * this makes it easier to make it "test visible" instead.
     */
  @VisibleForTesting
  static String getText(String key, Locale locale, Object... params) {
    // Looks up the key in the bundle tied to RecordUiSource for the given locale, formatting it
    // with params.
    return BundleUtils.getText(RecordUiSource.class, locale, key, params);
  }
}
