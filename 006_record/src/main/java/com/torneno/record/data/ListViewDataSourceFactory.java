/*
 * Picks the list view data source for a record type. It first fetches that type's record data
 * source and the current service context. It then returns the rule-backed implementation, the
 * expression-backed one or the default one, depending on the type's kind. Each call builds a new
 * instance around the context current at that moment.
 */
package com.torneno.record.data;

import static com.google.common.base.Preconditions.checkNotNull;

import com.torneno.common.i18n.LocalizationContextProvider;
import com.torneno.common.i18n.LocalizationContextProviderScImpl;
import com.torneno.process.expression.ExpressionCast;
import com.torneno.process.expression.RecordExpressionCastImpl;
import com.torneno.record.domain.RecordType.RecordTypeType;
import com.torneno.record.domain.RecordTypeSummary;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

public interface ListViewDataSourceFactory {

  ListViewDataSource<TypedValue, TypedValue> get(RecordTypeSummary recordType);

  public static class ListViewDataSourceFactoryImpl implements ListViewDataSourceFactory {

    private final TypeService ts;
    private final ServiceContextProvider scp;
    private final RecordDataSourceFactory rdsf;

    public ListViewDataSourceFactoryImpl(
        TypeService ts,
        ServiceContextProvider scp,
        RecordDataSourceFactory rdsf) {
      // Every dependency is required, so a null argument fails here with NullPointerException
      // rather than later on first use.
      this.ts = checkNotNull(ts);
      this.scp = checkNotNull(scp);
      this.rdsf = checkNotNull(rdsf);
    }

    @Override
    public ListViewDataSource<TypedValue, TypedValue> get(RecordTypeSummary recordType) {
      RecordDataSource<TypedValue, TypedValue> rds = rdsf.get(recordType);
      ServiceContext sc = scp.get();

      // Rule-backed sources are returned before the expression cast and localization provider are
      // built, because that implementation takes the type service and context directly.
      if (RecordTypeType.RuleBacked.equals(recordType.getType()))
        return new ListViewDataSourceRuleImpl(rds, ts, sc);

      ExpressionCast<TypedValue> exprCast = new RecordExpressionCastImpl(ts, sc);
      LocalizationContextProvider lcp = new LocalizationContextProviderScImpl(sc);

      if (RecordTypeType.ExpressionBacked.equals(recordType.getType()))
        return new ListViewDataSourceExpressionImpl<>(rds, exprCast, lcp);

      // Any kind that is neither rule-backed nor expression-backed, including a null kind, falls
      // through to the default implementation.
      return new ListViewDataSourceImpl<>(rds, exprCast, lcp);
    }
  }
}
