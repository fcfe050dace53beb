/*
 * Adapts a QueryFilter to the shared a!queryFilter builder, reading field, operator and value
 * straight from the wrapped object; comments stay off because nothing here enables them.
 */
package com.torneno.record.queryperformancemonitor.filters;

import com.torneno.type.cdt.value.QueryFilter;

public class RecordQueryFilterCdt extends AbstractRecordQueryFilter<QueryFilter> {

    public RecordQueryFilterCdt(QueryFilter queryFilter) {
        super(queryFilter);
    }

    @Override
    public String getField() {
        return getWrappedFilter().getField();
    }

    @Override
    public String getOperator() {
        return getWrappedFilter().getOperator();
    }

    @Override
    public String getValue() {
        return getWrappedFilter().getValue().toString();
    }
}
