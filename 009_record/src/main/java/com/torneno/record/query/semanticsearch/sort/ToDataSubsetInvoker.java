/*
 * Runs the ToDataSubset scripting function over a list of rows with a given paging info and
 * returns the resulting DataSubset record. Each call builds the two typed arguments and a fresh
 * session. It also passes a supplier for the strongly typed search results toggle, unevaluated, so
 * ToDataSubset decides whether and when to check it.
 */
package com.torneno.record.query.semanticsearch.sort;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.scripting.ToDataSubset;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;
import com.torneno.features.FeatureToggleClient;

import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Invokes toDataSubset on the given data with the given paging info
 */
public class ToDataSubsetInvoker {
  private final FeatureToggleClient featureToggleClient;
  public ToDataSubsetInvoker(FeatureToggleClient featureToggleClient) {
    this.featureToggleClient = featureToggleClient;
  }

  public com.torneno.core.data.Record invoke(Variant[] data, com.torneno.core.data.Record pagingInfoRecord) {
    final Value<?>[] args = {Type.LIST_OF_VARIANT.valueOf(data), Type.getType(PagingInfoConstants.QNAME).valueOf(pagingInfoRecord)};
    // The session is rebuilt per call with a fixed US locale and the JVM's default time zone, not
    // any user's settings.
    final Session session = new SessionImpl(Locale.US, TimeZone.getTimeZone(ZoneId.systemDefault()));
    Supplier<Boolean> isStronglyTypedSearchResultsFn = () -> featureToggleClient.isFeatureEnabled("ae.intelligent-search.strongly-typed-search-results");
    final Value<?> dataSubsetValue = ToDataSubset.toDataSubset(args, session, isStronglyTypedSearchResultsFn);
    // The function's value is cast to a Record and returned.
    return (com.torneno.core.data.Record) dataSubsetValue.getValue();
  }
}
