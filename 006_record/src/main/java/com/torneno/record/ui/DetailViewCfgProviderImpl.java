/*
 * Resolves dashboard configurations for a record and wraps each in a DetailViewCfgFacade that
 * shares this provider's evaluator, URI generator and binding factory. getByUrlStub handles a
 * single stub: summary and custom dashboards must exist and be visible, the related actions
 * dashboard is built from a template, and any other stub gets a blank configuration. getList keeps
 * only the record type's configured dashboards whose visibility expression passes isVisible.
 */
package com.torneno.record.ui;

import com.torneno.common.dml.Dml;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithDetailViewCfgs;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tempo.common.Constants;
import com.torneno.tempo.common.shared.filters.RecordDashboardViewTab;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DetailViewCfgProviderImpl implements DetailViewCfgProvider {
  private static final String RELATED_ACTIONS_NAME_EXPR = "fn!resource_appian_internal(\"records.view.relatedActions\")";

  private static final String RECORD_TYPE_URLSTUB_KEY = "___urlStub___";
  /**
   * Placeholder token made from the opaque record id extension name wrapped in triple underscores,
   * kept distinct from the urlStub token.
   */
  private static final String OPAQUE_RECORD_ID_KEY = "___"
    + Constants.RecordPropertyExtensionNames.OPAQUE_RECORD_INSTANCE_ID.getExtensionName() + "___";
  /**
   * Text of the related actions dashboard with two tokens that getByUrlStub replaces for each
   * record.
   */
  private static final String RELATED_ACTIONS_UI_EXPR_TEMPLATE = new StringBuilder().append(
    "a!relatedActionsFeedItemContainer(\n").append("  urlStub: \"")
    .append(RECORD_TYPE_URLSTUB_KEY)
    .append("\",\n")
    .append("  recordInstanceId: \"")
    .append(OPAQUE_RECORD_ID_KEY)
    .append("\"\n")
    .append(")")
    .toString();

  private static Logger LOG = Logger.getLogger(DetailViewCfgProviderImpl.class);

  private final RecordExpressionEvaluator evaluator;
  private final TempoUriGenerator tempoUriGenerator;
  private final RecordBindingProviderFactory recordBindingProviderFactory;

  public DetailViewCfgProviderImpl(RecordExpressionEvaluator evaluator,
                                   TempoUriGenerator tempoUriGenerator,
                                   RecordBindingProviderFactory recordBindingProviderFactory) {
    this.evaluator = Preconditions.checkNotNull(evaluator);
    this.tempoUriGenerator = Preconditions.checkNotNull(tempoUriGenerator);
    this.recordBindingProviderFactory = Preconditions.checkNotNull(recordBindingProviderFactory);
  }

  @Override
  public DetailViewCfgFacade getByUrlStub(RecordId<RecordTypeWithDetailViewCfgs> recordId, String urlStub) {
    RecordTypeWithDetailViewCfgs rt = recordId.getRecordType();
    // Looked up before branching but kept only by the summary or custom branch; the other two
    // branches replace it.
    DetailViewCfg dvc = rt.getDetailViewCfgByUrlStub(urlStub);
    //visibility expression for the summary or any custom dashboard will be evaluated
    //and if it is visible then dashboard will be presented, otherwise exception will be thrown.
    if (RecordDashboardViewTab.Tabs.fromDashboardName(urlStub).isSummaryOrCustomDashboard()) {
      if (dvc == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to load dashboard with stub: " + urlStub + " for RecordType "
              + recordId.getRecordType().getName() + " because dashboard does not exist");
        }
        // A missing dashboard and a hidden one throw the same error code; only the debug log
        // records which case occurred.
        throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_ACCESS_DASHBOARD);
      }
      if (!isVisible(recordId, dvc)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unable to load dashboard with stub: " + urlStub + " for RecordType "
              + recordId.getRecordType().getName() + " because dashboard is not visible");
        }
        throw new AppianRuntimeException(ErrorCode.RECORD_CANNOT_ACCESS_DASHBOARD);
      }
    } else if (RecordDashboardViewTab.Tabs.RELATED_ACTIONS.getDashboardName().equals(urlStub)) {
      // Example: type stub "emp" and record id 42 give a!relatedActionsFeedItemContainer(urlStub:
      // "emp", recordInstanceId: "42").
      String relatedActionsUiExpr = RELATED_ACTIONS_UI_EXPR_TEMPLATE.replaceAll(RECORD_TYPE_URLSTUB_KEY, recordId.getRecordType().getUrlStub())
        .replaceAll(OPAQUE_RECORD_ID_KEY, String.valueOf((Object) recordId.getRecordId().getValue()));
      dvc = new DetailViewCfg(RELATED_ACTIONS_NAME_EXPR,
                              relatedActionsUiExpr, "fn!true()", urlStub);
    } else {
      // Any other stub gets empty expressions with only the stub set, and no visibility check is
      // made.
      dvc = new DetailViewCfg("", "", "", urlStub);
    }
    return new DetailViewCfgFacade(dvc,
                                   recordId,
                                   this.evaluator,
                                   this.tempoUriGenerator,
                                   this.recordBindingProviderFactory);
  }

  @Override
  public List<DetailViewCfgFacade> getList(RecordId<? extends RecordTypeWithDetailViewCfgs> recordId) {
    RecordTypeWithDetailViewCfgs recordType = recordId.getRecordType();
    List<DetailViewCfgFacade> results = new ArrayList<>();
    // Only the type's own configurations are considered, in their stored order; no related actions
    // entry is built here.
    for (DetailViewCfg detailViewCfg : recordType.getDetailViewCfgs()) {
      if (isVisible(recordId, detailViewCfg)) {
        results.add(new DetailViewCfgFacade(detailViewCfg,
                                            recordId,
                                            this.evaluator,
                                            this.tempoUriGenerator,
                                            this.recordBindingProviderFactory));
      }
    }
    return results;
  }

  /**
   * Compared after lower-casing the expression, so "=TRUE()" also matches and skips evaluation.
   */
  private static final String[] TRUE_EXPRS = {"=true()", "true()", "=true", "true"};

  private boolean isVisible(RecordId<? extends RecordTypeWithDetailViewCfgs> recordId, DetailViewCfg viewConfig) {
    String expression = viewConfig.getVisibilityExpr();
    // A null or empty visibility expression hides the dashboard.
    if (Strings.isNullOrEmpty(expression)) {
      return false;
    }
    if (Dml.in(expression.toLowerCase(), TRUE_EXPRS)) {
      return true;
    }
    try {
      // Bindings come from the factory on each call rather than being cached.
      AppianBindings bindings = recordBindingProviderFactory.get(recordId).getBindings();
      Value value = this.evaluator.evalExpression(expression, bindings);
      // Visible only when the result equals the boolean true value; any other result, including a
      // non-boolean one, hides the dashboard.
      return Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE).equals(value);
    } catch (AppianRuntimeException e) {
      // An evaluation failure hides the dashboard and logs a warning instead of throwing.
      LOG.warn("Dashboard not visible: unable to evaluate expression \"" + expression +"\"", e);
      return false;
    }
  }
}
