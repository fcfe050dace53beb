/*
 * Holds a UiService with a detail UiSource and a header UiSource, and produces record UIs by
 * asking the service to re-evaluate the chosen source. formFormat changes the sources in place
 * when they are the record-specific subtypes. A separate Equivalence compares instances by their
 * three fields, so instances can be compared by content when needed without overriding equals.
 */
package com.torneno.record.ui;

import com.torneno.common.monitoring.SailXrayLoggingData;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.process.runtime.forms.LegacyDesignerForm;
import com.torneno.sail.UiService;
import com.torneno.sail.UiSource;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.cdt.UiConfigLike;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public class RecordUiBuilderImpl implements RecordUiBuilder, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Each of the three fields may be null; the equivalence and hash below handle that.
   */
  private final UiService uiService;
  private final UiSource uiSource;
  private final UiSource uiSourceHeader;

  public RecordUiBuilderImpl(UiService uiService, UiSource uiSource, UiSource uiSourceHeader) {
    this.uiService = uiService;
    this.uiSource = uiSource;
    this.uiSourceHeader = uiSourceHeader;
  }

  /**
   * Applies the form format to the detail and header UI sources.
   */
  public RecordUiBuilderImpl formFormat(LegacyDesignerForm.FormFormats formFormat) {
    // Sources of any other type are left untouched; the method returns this so calls can be
    // chained.
    if (uiSource instanceof RecordDetailUiSource) {
      ((RecordDetailUiSource) uiSource).formFormat(formFormat);
    }
    if (uiSourceHeader instanceof RecordHeaderUiSource) {
      ((RecordHeaderUiSource) uiSourceHeader).formFormat(formFormat);
    }
    return this;
  }

  @Override
  public TypedValue getUI(UiConfigLike uiConfig) throws InvalidTypeException, ScriptException {
    return uiService.reevaluateUi(uiSource, uiConfig);
  }
  
  @Override
  public TypedValue getHeaderUI() throws InvalidTypeException, ScriptException {
    // The header is re-evaluated with a null UI config.
    return uiService.reevaluateUi(uiSourceHeader, null);
  }

  @Override
  public TypedValue getHeaderUI(UiConfigLike uiConfig) throws InvalidTypeException, ScriptException {
    return uiService.reevaluateUi(uiSourceHeader, uiConfig);
  }


  /**
   * Two RecordUiBuilders are considered equivalent if their UiService, UiSource and
   * header UiSource are equal.
   */
  private static Equivalence<RecordUiBuilderImpl> equivalence = new Equivalence<RecordUiBuilderImpl>() {
    // Compares identity first, then each field with null-safe equals, in service, detail source,
    // header source order.
    @Override protected boolean doEquivalent(RecordUiBuilderImpl a, RecordUiBuilderImpl b) {
      if (a == b) return true;
      if (a == null || b == null) return false;

      if (a.uiService == null) {
        if (b.uiService != null) return false;
      } else if (!a.uiService.equals(b.uiService)) return false;

      if (a.uiSource == null) {
        if (b.uiSource != null) return false;
      } else if (!a.uiSource.equals(b.uiSource)) return false;

      if (a.uiSourceHeader == null) {
        if (b.uiSourceHeader != null) return false;
      } else if (!a.uiSourceHeader.equals(b.uiSourceHeader)) return false;

      return true;
    }

    @Override protected int doHash(RecordUiBuilderImpl t) {
      final int prime = 31;
      // Standard 31-multiplier hash; with all three fields null it gives 31*(31*(31*1+0)+0)+0 =
      // 29791.
      int result = 1;
      result = prime * result + ((t.uiService == null) ? 0 : t.uiService.hashCode());
      result = prime * result + ((t.uiSource == null) ? 0 : t.uiSource.hashCode());
      result = prime * result + ((t.uiSourceHeader == null) ? 0 : t.uiSourceHeader.hashCode());
      return result;
    }
  };

  public static Equivalence<RecordUiBuilderImpl> getEquivalence() {
    return equivalence;
  }

  @Override
  public void identifyToSailXrayLogger(SailXrayLoggingData sailXrayLoggingData) {
    // A null detail source fails here with a NullPointerException even when there is nothing to
    // log.
    Preconditions.checkNotNull(uiSource);

    // Only record detail sources identify themselves; other sources log nothing.
    if (!(uiSource instanceof RecordDetailUiSource)) {
      return;
    }

    ((RecordDetailUiSource) uiSource).identifyToSailXrayLogger(sailXrayLoggingData);
  }
}
