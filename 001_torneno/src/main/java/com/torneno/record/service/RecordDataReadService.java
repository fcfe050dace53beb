package com.torneno.record.service;

import com.torneno.common.query.RecordQuerySource;
import com.torneno.common.query.SupportsRecordQuery;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.suiteapi.common.paging.DataSubset;

import java.util.Collection;

/**
 * Reads record data for a record type. The single-record methods declare ObjectNotFoundException,
 * while getRecords and queryRecords declare no checked exception and return a DataSubset typed by
 * T on both sides. The overloads taking a RecordQuerySource wrap their result in
 * RecordDataWithMetrics of the same T as the identifier or data passed in. Only the five-argument
 * getRecord can be told to ignore the type's default filters.
 */
public interface RecordDataReadService {

    /**
     * Retrieves record data for a single record (typically from a Linked field).
     *
     * Identifier fields are enforced as the minimum # of fields.
     *
     * @param recordType the record type defining the shape of the record
     * @param identifier nullable identifier data of the record being fetched
     * @param requestedFields listed fields to request
     * @return Single CDT of record data including only fields defined by requestedFields
     * @throws ObjectNotFoundException If the record is not found
     */
    <T extends PortableTypedValue> T getRecordWithRequestedFields(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                                                  T identifier,
                                                                  Collection<String> requestedFields) throws ObjectNotFoundException;

    <T extends PortableTypedValue> RecordDataWithMetrics<T> getRecordWithRequestedFields(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                                                                         T identifier,
                                                                                         Collection<String> requestedFields,
                                                                                         RecordQuerySource recordQuerySource)
            throws ObjectNotFoundException;

    <T extends PortableTypedValue> T getRecord(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                               T data,
                                               Collection<Expression> expressionProperties)
            throws ObjectNotFoundException;

    <T extends PortableTypedValue> RecordDataWithMetrics<T> getRecord(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                               T data,
                                               Collection<Expression> expressionProperties,
                                               boolean ignoreDefaultFilters,
                                               RecordQuerySource recordQuerySource)
            throws ObjectNotFoundException;

    <T extends PortableTypedValue> DataSubset<T, T> getRecords(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                                               T data,
                                                               Collection<Expression> expressionProperties);

    <T extends PortableTypedValue> DataSubset<T, T> queryRecords(ReadOnlyRecordTypeWithDefaultFilters recordType,
                                                                 SupportsRecordQuery recordQuery);

}
