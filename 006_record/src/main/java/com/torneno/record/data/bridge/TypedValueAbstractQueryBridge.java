/*
 * Specialises the generic query bridge for results carried as typed values. The identifier list is
 * an ArrayList sized up front. Each raw identifier is wrapped in a typed value tagged with the
 * subclass's identifiers type id. Results are packaged as a typed-value data subset. The report
 * name, type, context, context type, extra properties and identifiers type are left to each
 * concrete report.
 */
package com.torneno.record.data.bridge;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Type.PropertyDescriptor;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.List;

public abstract class TypedValueAbstractQueryBridge extends AbstractQueryBridge<TypedValue> {

  protected TypedValueAbstractQueryBridge(TypeService ts) {
    super(ts);
  }

  @Override
  protected List<TypedValue> newIdentifiersList(int size) {
    return new ArrayList<TypedValue>(size);
  }

  @Override
  protected void addIdentifierToIdentifiersList(List<TypedValue> identifiers, Object e) {
    // The type id is read from getIdentifiersType() on each add, so the subclass decides it; the
    // user task report tags every identifier as a task.
    identifiers.add(new TypedValue(getIdentifiersType().getTypeId(), e));
  }

  @Override
  protected DataSubset<TypedValue, TypedValue> newDataSubset(PagingInfo pi, int totalCount, List<TypedValue> data, List<TypedValue> identifiers) {
    return (DataSubset) new TypedValueDataSubset(pi, totalCount, data, identifiers);
  }

  @Override protected abstract String getReportName();

  @Override protected abstract int getReportType();

  @Override protected abstract LocalObject[] getReportContext() throws PrivilegeException, InvalidProcessModelException;

  @Override protected abstract int getReportContextType();

  @Override protected abstract void addLocalInstanceProperties(List<PropertyDescriptor> props);

  @Override public abstract Type getIdentifiersType();

}
