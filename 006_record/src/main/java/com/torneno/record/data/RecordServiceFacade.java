/*
 * Decorates a RecordService so that every call runs through SpringSecurityContextHelper.runAs
 * under the name taken from the ServiceContext. Each method forwards its unchanged arguments to a
 * delegate inside an anonymous Callable and returns what runAs yields. The constructor first
 * unwraps any chain of facades, so the stored delegate is never itself a RecordServiceFacade, and
 * a call passes through exactly one runAs, under the outermost facade's context. Both fields are
 * set once in the constructor, and each method reads sc.getName() at call time rather than at
 * construction.
 */
package com.torneno.record.data;

import com.torneno.common.clientstate.ClientState;
import com.torneno.common.query.Query;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordId;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeWithFacets;
import com.torneno.record.domain.RecordTypeWithRelatedActionCfgs;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.refs.RecordReferenceRef;
import com.torneno.type.system.ListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class RecordServiceFacade implements RecordService {
  /**
   * Innermost non-facade service; each overridden method forwards to it.
   */
  private final RecordService delegate;
  /**
   * Supplies the identity name for runAs; it is read on every call, so whatever name it reports at
   * that moment is the one used.
   */
  private final ServiceContext sc;

  public RecordServiceFacade(RecordService delegate, ServiceContext sc) {
    RecordService leafDelegate = delegate;
    // Walks down nested facades: wrapping A(B(S)) stores S directly and drops B's ServiceContext,
    // so only this facade's sc applies. A null delegate fails the instanceof check and is stored
    // as null.
    while (leafDelegate instanceof RecordServiceFacade) {
      RecordServiceFacade leafService = (RecordServiceFacade) leafDelegate;
      leafDelegate = leafService.getDelegate();
    }
    this.delegate = leafDelegate;
    this.sc = sc;
  }

  /**
   * Used only by the constructor's unwrapping loop to reach a wrapped facade's delegate.
   */
  private RecordService getDelegate() {
    return delegate;
  }

  @Override
  public ListView<TypedValue, TypedValue> getListView(
      final RecordTypeWithFacets recordType,
      final Query<TypedValue> query,
      final ClientState clientState) {
    // Parameters are final so the anonymous Callable can capture them; the same pattern repeats in
    // every method below.
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<ListView<TypedValue, TypedValue>>() {
      @Override
      public ListView<TypedValue, TypedValue> call() throws Exception {
        return delegate.getListView(recordType, query, clientState);
      }
    });
  }

  @Override
  public ListView<TypedValue, TypedValue> getListViewForNameSearch(
      final RecordTypeWithFacets recordType,
      final String nameSearch,
      final Query<TypedValue> query,
      final ClientState clientState) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<ListView<TypedValue, TypedValue>>() {
      @Override
      public ListView<TypedValue, TypedValue> call() throws Exception {
        return delegate.getListViewForNameSearch(recordType, nameSearch, query, clientState);
      }
    });
  }

  @Override
  public DataSubset<TypedValue, TypedValue> getGridStyleRecordTitlesByName(
      final RecordTypeWithFacets recordType,
      final String nameSearch,
      final Query<TypedValue> query,
      final ClientState clientState) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<DataSubset<TypedValue, TypedValue>>() {
      @Override
      public DataSubset<TypedValue, TypedValue> call() throws Exception {
        return delegate.getGridStyleRecordTitlesByName(recordType, nameSearch, query, clientState);
      }
    });
  }

  @Override
  public RecordId getRecordId(final String id, final RecordTypeWithDefaultFilters recordType) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<RecordId>() {
      @Override
      public RecordId call() throws Exception {
        return delegate.getRecordId(id, recordType);
      }
    });

  }

  @Override
  public TypedValue getTypedValueRecordId(final String recordId, final RecordTypeWithRelatedActionCfgs recordType) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<TypedValue>() {
      @Override
      public TypedValue call() throws Exception {
        return delegate.getTypedValueRecordId(recordId, recordType);
      }
    });

  }

  @Override
  public List<RecordProperties> getRecordProperties(final List<RecordReferenceRef> recordRef) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<List<RecordProperties>>() {
      @Override
      public List<RecordProperties> call() throws Exception {
        return delegate.getRecordProperties(recordRef);
      }
    });
  }

  /**
   * ObjectNotFoundException is declared, but the delegate call runs inside a Callable, so how that
   * exception reaches the caller depends on how runAs rethrows.
   */
  @Override
  public String getRecordTitle(final TypedValue id, final RecordTypeWithFacets rt) throws ObjectNotFoundException {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<String>() {
      @Override
      public String call() throws Exception {
        return delegate.getRecordTitle(id, rt);
      }
    });
  }

  @Override
  public Map<Object, String> getRecordTitles(final TypedValue ids, final RecordTypeWithFacets rt) {
    return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<Map<Object, String>>() {
      @Override
      public Map<Object, String> call() throws Exception {
        return delegate.getRecordTitles(ids, rt);
      }
    });  
  }

/**
 * Only the creation of the accessor runs under runAs here; this facade hands the returned accessor
 * back without wrapping it.
 */
@Override
public RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(
		final RecordTypeWithDefaultFilters recordType) {
	return SpringSecurityContextHelper.runAs(sc.getName(), new Callable<RecordDataSource.RecordDataAccessor<TypedValue, TypedValue>>() {
      @Override
      public RecordDataSource.RecordDataAccessor<TypedValue, TypedValue> call() throws Exception {
        return delegate.getDataAccessor(recordType);
      }
    });  
}

}
