/*
 * Wraps one dashboard configuration for a record and turns its stored expressions into display
 * values. The constructor rejects null arguments and obtains the record's binding provider once
 * from the factory. getName evaluates the name expression against those bindings, and getHref asks
 * the URI generator for the dashboard link. The static getHeaderExpression picks the header
 * expression and substitutes a default that depends on the record type. Equality covers the
 * configuration, the record id and the binding provider.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.record.domain.DetailViewCfg;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.rules.RuleDataType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * View configuration for record detail views
 *
 * Provides a facade over the domain object: {@link DetailViewCfg}.
 */
public class DetailViewCfgFacade {
  private static final String LOG_MESSAGE = "Dashboard not visible: unable to get bindings for expression \"%s\"";
  private static final Logger LOG = Logger.getLogger(DetailViewCfgProviderImpl.class);

  private final DetailViewCfg detailConfig;
  private final RecordId recordId;
  private final RecordBindingProviderFactory.RecordBindingProviderFactoryImpl.RecordBindingProvider recordBindingProvider;
  private final transient RecordExpressionEvaluator expressionEval;
  private final transient TempoUriGenerator tempoUriGenerator;

  /**
   * The default name expression is recognised by its text and answered with the constant below, so
   * getName needs no evaluation for it.
   */
  private static final String DEFAULT_SUMMARY_EXPRESSION = "=\"Summary\"";
  private static final String DEFAULT_SUMMARY_EXPRESSION_RESULT = "Summary";

  public static final String DEFAULT_RECORD_HEADER_EXPRESSION = "a!defaultRecordHeader()";
  public static final String DEFAULT_USER_HEADER_EXPRESSION = "a!defaultUserRecordHeader()";
  public static final String DEFAULT_RULE_BACKED_HEADER_EXPRESSION = "a!defaultRuleBackedRecordHeader()";
  /**
   * NOT really a "NO" header expression,
   * but a special placeholder used to represent:
   *   specifically configured as "no header"
   */
  public static final String NO_HEADER_EXPRESSION = "=null()";

  public DetailViewCfgFacade(DetailViewCfg detailConfig,
    RecordId recordId,
    RecordExpressionEvaluator expressionEval,
    TempoUriGenerator tempoUriGenerator,
    RecordBindingProviderFactory recordBindingProviderFactory) {
    this.detailConfig = Preconditions.checkNotNull(detailConfig, "Parameter detailConfig should not be null.");
    this.recordId = Preconditions.checkNotNull(recordId, "Parameter recordId should not be null.");
    this.expressionEval = Preconditions.checkNotNull(expressionEval, "Parameter expressionEval should not be null.");
    this.tempoUriGenerator = Preconditions.checkNotNull(tempoUriGenerator, "Parameter tempoUriGenerator should not be null.");
    // The provider is resolved for this record id once, here, and reused by every getName call.
    this.recordBindingProvider = Preconditions.checkNotNull(recordBindingProviderFactory,
            "Parameter recordBindingProviderFactory should not be null")
        .get(recordId);
  }

  public String getUrlStub() {
    return detailConfig.getUrlStub();
  }

  public String getName() {
    String nameExpr = detailConfig.getNameExpr();
    // Compared as an exact string, so a variant spelling such as "= \"Summary\"" goes through
    // normal evaluation.
    if (DEFAULT_SUMMARY_EXPRESSION.equals(nameExpr)) {
      return DEFAULT_SUMMARY_EXPRESSION_RESULT;
    }
    Value<String> value = null;
    try {
      AppianBindings bindings = this.recordBindingProvider.getBindings();
      value = this.expressionEval.evalExpression(nameExpr, bindings);
    } catch (AppianRuntimeException e) {
      // Display no name for custom dashboard with invalid definition
      LOG.warn(String.format(LOG_MESSAGE, nameExpr), e);
      // An evaluation failure yields an empty name instead of propagating, so one broken dashboard
      // definition does not fail the caller; the failure is logged as a warning.
      return "";
    }
    return value.getValue();
  }

  public String getHref() {
    // The record id value is turned into text with toString, and the configuration's own stub
    // selects the dashboard.
    return tempoUriGenerator.getRecordDetailViewHref(recordId.getRecordType(),
    recordId.getRecordId().getValue().toString(),
    detailConfig.getUrlStub());
  }

  public String getUiExpression() {
    return detailConfig.getUiExpr();
  }

  public String getHeaderExpression() {
    return getHeaderExpression(this.detailConfig, this.recordId.getRecordType());
  }

  /**
   * Static so callers holding only a configuration and a type can use it; a null rt falls through
   * to the generic default.
   */
  public static String getHeaderExpression(DetailViewCfg dvc, RecordTypeSummary rt)
  {
    final String headerExpr = dvc.getHeaderExpr();

    String rtUuid = null;
    QName sourceType = null;

    if (rt != null) {
      rtUuid = rt.getUuid();
      sourceType = rt.getSourceType();
    }

    // Priority goes to a source type equal to RuleDataType.QNAME, then to the user system type
    // uuid, then to every other type. Within each branch, a null or empty expression yields that
    // branch's default and the "=null()" placeholder yields null, meaning no header. Any other
    // expression is returned as configured. For example, an empty expression on an ordinary type
    // gives "a!defaultRecordHeader()".
    if (RuleDataType.QNAME.equals(sourceType)) {
      return Strings.isNullOrEmpty(headerExpr)
          ? DEFAULT_RULE_BACKED_HEADER_EXPRESSION
          : NO_HEADER_EXPRESSION.equals(headerExpr) ? null : headerExpr;
    } else if ("SYSTEM_RECORD_TYPE_USER".equals(rtUuid)) {
      return Strings.isNullOrEmpty(headerExpr)
          ? DEFAULT_USER_HEADER_EXPRESSION
          : NO_HEADER_EXPRESSION.equals(headerExpr) ? null : headerExpr;
    } else {
      return Strings.isNullOrEmpty(headerExpr)
          ? DEFAULT_RECORD_HEADER_EXPRESSION
          : NO_HEADER_EXPRESSION.equals(headerExpr) ? null : headerExpr;
    }
  }

  /**
   * The evaluator and URI generator are left out of equality and hashing; making both methods
   * final stops subclasses from changing that contract.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((detailConfig == null) ? 0 : detailConfig.hashCode());
    result = prime * result + ((recordId == null) ? 0 : recordId.hashCode());
    result = prime * result + ((recordBindingProvider == null) ? 0 : recordBindingProvider.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof DetailViewCfgFacade)) {
      return false;
    }
    DetailViewCfgFacade other = (DetailViewCfgFacade) obj;
    if (detailConfig == null) {
      if (other.detailConfig != null) {
        return false;
      }
    } else if (!detailConfig.equals(other.detailConfig)) {
      return false;
    }
    if (recordId == null) {
      if (other.recordId != null) {
        return false;
      }
    } else if (!recordId.equals(other.recordId)) {
      return false;
    }
    if (recordBindingProvider == null) {
      if (other.recordBindingProvider != null) {
        return false;
      }
    } else if (!recordBindingProvider.equals(other.recordBindingProvider)) {
      return false;
    }
    return true;
  }
}
