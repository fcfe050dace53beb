/*
 * Supplies the shared state and lifecycle of a record's UI source. The constructor stores the
 * record type, opaque record id, UI expression, bindings and dashboard stub, and derives an
 * identifier that then serves as the encryption salt. onInit and onEnd bracket the work by
 * publishing the record type in a per-thread slot that getActiveRecordType reads, so the type is
 * visible only between those two calls on the same thread. The form format is the one mutable
 * setting and is set fluently after construction.
 */
package com.torneno.record.ui;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.sail.UiSource;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.google.common.annotations.VisibleForTesting;

/**
 * Abstract implementation of a UiSource that contains some common functionality
 * across all records.
 */
public abstract class AbstractRecordUiSource extends UiSource {
  /**
   * Read once when the class loads, from the suite configuration, and shared by every instance.
   */
  protected static final String BASE_URI = ((SuiteConfiguration) ConfigurationFactory.getConfiguration(SuiteConfiguration.class)).getBaseUri();

  protected final String opaqueRecordId;
  protected final RecordTypeSummary recordType;
  protected final AppianBindings bindings;
  protected final String uiExpr;
  protected final String identifier;
  /**
   * Not final and not set by the constructor, so it stays null until formFormat is called.
   */
  protected LegacyDesignerForm.FormFormats formFormat;
  protected final String dashboardUrlStub;

  /**
   * Holds the record type for whichever thread is between onInit and onEnd; each thread sees its
   * own value, null by default.
   */
  @VisibleForTesting
  static final ThreadLocal<RecordTypeSummary> activeRecord = new ThreadLocal<>();

  /**
   * The identifier has the form "/record/{recordTypeUuid}/{opaqueRecordId}" and is used as the encryption salt.
   */
  AbstractRecordUiSource(RecordTypeSummary recordType, String opaqueRecordId, String uiExpr, AppianBindings bindings, String dashboardUrlStub) {
    super();
    this.opaqueRecordId = opaqueRecordId;
    this.recordType = recordType;
    this.dashboardUrlStub = dashboardUrlStub;
    this.uiExpr = uiExpr;
    this.bindings = bindings;

    final String recordTypeUuid = recordType.getUuid();
    final StringBuilder sb = new StringBuilder("/record/");
    // A null type uuid becomes an empty segment, so uuid "abc" with opaque id "x9" gives
    // "/record/abc/x9", while a null uuid gives "/record//x9".
    sb.append(recordTypeUuid == null ? "" : recordTypeUuid).append('/').append(opaqueRecordId);
    this.identifier = sb.toString();
  }

  @Override
  protected void onInit() {
    activeRecord.set(recordType);
  }

  @Override
  protected void onEnd() {
    // remove drops this thread's entry entirely, so a reused thread starts with null again.
    activeRecord.remove();
  }

  @Override
  protected AppianBindings getInitialBindings0() {
    return bindings;
  }

  /**
   * Returns this so the setting can be chained onto a newly built instance.
   */
  public AbstractRecordUiSource formFormat(LegacyDesignerForm.FormFormats formFormat) {
    this.formFormat = formFormat;
    return this;
  }
  @Override
  protected String getDesignerUiExpression() {
    return uiExpr;
  }

  @Override
  public LegacyDesignerForm.FormFormats getFormFormats() {
    return this.formFormat;
  }

  @Override
  public String getEncryptionSalt() {
    return identifier;
  }

  public static RecordTypeSummary getActiveRecordType() {
    return activeRecord.get();
  }

  @Override
  public void identifyToSailXrayLogger(SailXrayLoggingData sailXrayLoggingData) {
    sailXrayLoggingData.notifyRecordDashboard(recordType.getUrlStub(), recordType.getId().toString(), dashboardUrlStub);
  }

  @Override
  protected String getPerformanceLogName() {
    return "opaqueRecordId=" + this.opaqueRecordId;
  }
}
