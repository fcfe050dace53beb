/*
 * Serves record data for record types whose source is a rule reference, through a private accessor
 * that getDataAccessor builds for each record type. The accessor never queries anything. Searches
 * return a new TypedValueDataSubset whatever the query. Single-record reads return null, and every
 * id counts as existing. Identifiers are wrapped as string-typed values. Every accessor made from
 * one data source shares the service context given to the constructor.
 */
package com.torneno.record.data;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.Filter;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.query.TypedValueQueryValidator;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.RecordTypeWithDefaultFilters;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.RuleRef;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RecordDataSourceRuleImpl implements RecordDataSource<TypedValue, TypedValue> {
  /**
   * This one empty array is returned by every accessor, so rule-backed records expose no instance
   * properties.
   */
  private static final Type.PropertyDescriptor[] INSTANCE_PROPERTIES = new Type.PropertyDescriptor[] {};
  private final ServiceContext sc;

  public RecordDataSourceRuleImpl(ServiceContext sc) {
    // A null context fails here at construction, not later when an accessor asks for it.
    this.sc = Preconditions.checkNotNull(sc);
  }

  @Override
  public RecordDataAccessor<TypedValue, TypedValue> getDataAccessor(RecordTypeWithDefaultFilters recordType) {
    return new RecordRuleDataAccessor(recordType);
  }

  private class RecordRuleDataAccessor extends RecordDataAccessor<TypedValue, TypedValue> {
    protected RecordRuleDataAccessor(RecordTypeWithDefaultFilters recordType) {
      super(recordType);
      // The source check runs inside the constructor, so it happens before getDataAccessor hands
      // the accessor back.
      validateRecordTypeSource(recordType.getSource(), recordType, RuleRef.class);
    }

    @Override
    protected DataSubset<TypedValue, TypedValue> getRecordsInner(Query query) {
      return new TypedValueDataSubset();
    }

    @Override
    public Type.PropertyDescriptor[] getInstanceProperties() {
      return INSTANCE_PROPERTIES;
    }

    @Override
    protected ServiceContext getServiceContext() {
      return sc;
    }

    @Override
    public Long getIdentifierFieldTypeId() {
      // Callers that ask for the identifier type must handle this exception for rule-backed record
      // types.
      throw new UnsupportedOperationException("Getting the identifier type for rule backed records is unsupported");
    }

    @Override
    protected String getIdentifierField() {
      return null;
    }

    @Override
    public boolean doesRecordExist(TypedValue recordId) {
      // Rule-backed records are always treated as existing
      return true;
    }

    @Override
    public TypedValue validateRecordExistence(TypedValue recordId) throws ObjectNotFoundException {
      // The id comes back unchanged and no ObjectNotFoundException is thrown, which matches
      // doesRecordExist answering true.
      return recordId;
    }

    protected TypedValue getRecordData() {
      return null;
    }

    @Override
    public DataSubset<TypedValue, TypedValue> getRecordsData(Query query) {
      // Delegating keeps the public and inner query paths returning the same result.
      return getRecordsInner(query);
    }

    @Override
    protected DataSubset<TypedValue, TypedValue> getRecordData(TypedValue recordId, Set<String> columns) {
      return null;
    }

    @Override
    public TypedValue getRecordDataForId(TypedValue recordId, String... columns) throws ObjectNotFoundException {
      // Both overloads ignore the id and the columns and return whatever getRecordData() gives.
      return getRecordData();
    }

    @Override
    public TypedValue getRecordDataForId(TypedValue recordId, Collection<String> columns) throws ObjectNotFoundException {
      return getRecordData();
    }

    @Override
    protected Query<TypedValue> amendRecordFilters(List<Filter<TypedValue>> filters, Query<TypedValue> query) {
      // Default filters are not merged in; the query comes back as given.
      return query;
    }

    @Override
    public TypedValue getTypedValueRecordId(String id) {
      // The raw string is kept as a string value, so "42" stays the string "42" and is not parsed
      // as a number.
      return new TypedValue(AppianTypeLong.STRING, id);
    }

    @Override
    protected TypedValueQueryValidator getQueryValidator() {
      return null;
    }

    @Override
    public Criteria prepareSearchCriteria(Set<String> fields, String filter) {
      // Only the filter text shapes the criteria.
      return TypedValueQuery.TypedValueBuilder.SearchOp.searchQuery(filter); // fields are not used
    }
  }
}
